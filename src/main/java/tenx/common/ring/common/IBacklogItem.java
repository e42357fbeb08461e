/*
 * Contract for a JSON-backed backlog entry: read access to its id, job type, data, attributes and
 * retry info, job creation, priority and retry setters, and full JSON text.
 */
package tenx.common.ring.common;

import com.fasterxml.jackson.databind.JsonNode;

import tenx.common.job.IJob;
import tenx.common.json.AttributesJson;

public interface IBacklogItem {

    public String getId();

    public String getJobdata();

    public String getJobType();

    public IJob getJob() throws Exception;

    public BacklogItemPriority getPriority();

    public void setPriority(final BacklogItemPriority priority);

    public AttributesJson getJobAttributesInfo();

    public String asText();

    public String getRetryInfo();

    public void setRetryInfo(final JsonNode info);

}
