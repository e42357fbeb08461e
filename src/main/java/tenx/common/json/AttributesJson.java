package tenx.common.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import tenx.common.utils.Snippets;

/**
 * The AttributesInfo block of a backlog entry, parsed and kept as a JSON tree. Empty or invalid
 * JSON throws.
 */
public class AttributesJson {

    private final JsonNode _root;

    public AttributesJson(final String json, final String appName) throws IOException {
        Snippets.ThrowIfNullOrEmptyString(json, "json cannot be null or empty !");
        Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
        _root = new ObjectMapper().readTree(json);
    }
}
