package tenx.common.utils.logs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.utils.Snippets;

/**
 * The fields of one business event, kept as a JSON object and handed to the Tracer's bc methods.
 */
public class BcData {

    private final ObjectNode _data = new ObjectMapper().createObjectNode();

    public BcData(final String appName) {
        Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
    }

    public void putString(final String key, final String value) {
        _data.put(key, value);
    }

    public void putLong(final String key, final long value) {
        _data.put(key, value);
    }

    public void putInteger(final String key, final int value) {
        _data.put(key, value);
    }

    public String toJson() {
        return _data.toString();
    }
}
