/*
 * Wraps one backlog entry given as JSON text. The constructor parses it once and pulls out the id,
 * priority, job type, job data and attributes, keeping the parsed tree as the source for asText.
 * The priority and retry-info setters update both their field and the tree, so later asText output
 * carries the changes. getJob turns the stored job type and data into a job object through
 * JobFactory.
 */
package tenx.common.ring.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.job.IJob;
import tenx.common.job.JobFactory;
import tenx.common.json.AttributesJson;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

public class BacklogItem implements IBacklogItem {

    private static final String className = "BacklogItem";

    private JsonNode _root;
    private String _json;
    private ObjectMapper _mapper = new ObjectMapper();
    private String _id;
    private BacklogItemPriority _priority;
    private String _jobData;
    private String _jobType;
    private String _retryInfo;
    private AttributesJson _jobAttrJson;

    private final String _appName;
    private Tracer _t;

    public BacklogItem(final String backlogJson, final String appName)
            throws Exception {
        Snippets.ThrowIfNullOrEmptyString(backlogJson,
                "backlogJson cannot be null or empty !");
        this._json = backlogJson;
        Snippets.ThrowIfNullOrEmptyString(appName,
                "appName cannot be null or empty !");
        this._appName = appName;
        // The tracer is built before initialize so that a parse or validation failure there can be
        // logged before it is rethrown.
        this._t = new Tracer(this._appName, className);
        initialize();

    }

    /**
     * Checks each required field in turn and stops at the first bad one with an exception.
     * Priority text must name a BacklogItemPriority, so "urgent" fails in getEnumFromString.
     */
    protected void initialize() throws Exception {
        String my_name = "intialize";
        try {
            _root = _mapper.readTree(_json);
            JsonNode idNode = _root.path(RingConstants.BACKLOG_ID);
            Snippets.ThrowIfNotTextualValueNode(idNode,
                    "backlog-id is missing or not a textual node!");
            this._id = idNode.asText();
            JsonNode priorityNode = _root.path(RingConstants.PRIORITY);
            Snippets.ThrowIfNotTextualValueNode(priorityNode,
                    "priority is missing or not a textual node!");
            _priority = BacklogItemPriority.getEnumFromString(priorityNode
                    .asText());

            JsonNode jobDataNode = _root.path(RingConstants.JOB_DATA);
            Snippets.ThrowIfMissingNode(jobDataNode, "jobData is missing!");
            // jobData may be any JSON node and is kept as its JSON text, so an object stays a
            // serialized object rather than becoming a plain string.
            _jobData = jobDataNode.toString();

            JsonNode jobTypeNode = _root.path(RingConstants.JOB_TYPE);
            Snippets.ThrowIfNotTextualValueNode(jobTypeNode,
                    "jobType is missing or not a textual node!");
            _jobType = jobTypeNode.asText();

            JsonNode jobAttrNode = _root.path("AttributesInfo");
            Snippets.ThrowIfMissingNode(jobAttrNode, "AttributesInfo is missing!");
            _jobAttrJson = new AttributesJson(jobAttrNode.toString(), _appName);

            // retry info
            JsonNode retryNode = _root.path(RingConstants.RETRY);
            // With no retry object in the input, a default one is written into the tree so that
            // asText includes it. It has an empty last worker, max retries from configuration and
            // tries set to 1. The retry-info field itself is set only in the else branch or by
            // setRetryInfo.
            if (retryNode.isMissingNode()) {
                ObjectNode node = _mapper.createObjectNode();
                // The configured attempt count must parse as an int, e.g. "3"; any other text
                // throws NumberFormatException out of the constructor.
                int maxtries = Integer.parseInt(AppConfig.getString(
                        RingProperty.COMMON_RING_MASTER_BACKLOG_ASSIGN_ATTEMPTS)
                        .toString());
                node.put(RingConstants.LAST_WORKER, "");
                node.put(RingConstants.MAX_RETRY, maxtries);
                node.put(RingConstants.Tries, 1);
                ((ObjectNode) _root).set(RingConstants.RETRY, node);
            } else {
                _retryInfo = retryNode.toString();
            }
        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        }

    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getJobdata() {
        return _jobData;
    }

    @Override
    public BacklogItemPriority getPriority() {
        return _priority;
    }

    /**
     * Writes the lowercase name into the tree, e.g. MEDIUM becomes "medium", which
     * getEnumFromString reads back to the same constant.
     */
    @Override
    public void setPriority(final BacklogItemPriority priority) {
        this._priority = priority;
        ((ObjectNode) _root).put(RingConstants.PRIORITY, _priority.toString());
    }

    @Override
    public AttributesJson getJobAttributesInfo() {
        return _jobAttrJson;
    }

    @Override
    public String asText() {
        return _root.toString();
    }

    @Override
    public String getRetryInfo() {
        return _retryInfo;
    }

    /**
     * The given node itself is placed into the tree, and its text is cached for getRetryInfo.
     */
    @Override
    public void setRetryInfo(final JsonNode info) {
        Snippets.ThrowIfNull(info, "info cannot be null !");
        _retryInfo = info.toString();
        ((ObjectNode) _root).set(RingConstants.RETRY, info);
    }

    /**
     * Returns the text before the first underscore, so "abc_2" gives "abc" and an id with no
     * underscore comes back whole. Null or empty input is returned unchanged.
     */
    public static String getNormailzedBacklogId(String backlogId) {
        if (Snippets.IsStringNullOrEmpty(backlogId)) {
            return backlogId;
        }

        String[] splits = backlogId.split("_");
        return splits[0];
    }

    @Override
    public String getJobType() {
        return _jobType;
    }

    /**
     * Builds the job from the stored type, data text and app name on each call; factory errors
     * propagate to the caller.
     */
    @Override
    public IJob getJob() throws Exception {
        return JobFactory.getJob(this._jobType, this._jobData, this._appName);
    }

}
