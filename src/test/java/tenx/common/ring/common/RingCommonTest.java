/*
 * Unit tests for the ring classes that work without a ZooKeeper server: backlog entries, priority
 * names, worker slot JSON, master ordering and the business events RingBC writes. A helper builds
 * backlog JSON with optional jobType and retry parts, EchoJob lets a test check that an entry
 * creates the class it names, and event output is captured by a handler added to the app's logger.
 */
package tenx.common.ring.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import tenx.common.job.IJob;

/**
 * The jobs that need no ZooKeeper server: backlog entries, slot state, master ranking and ring
 * events.
 */
public class RingCommonTest {

    private static final String APP = "ring-common-test";

    /**
     * Public, static and with a public (String, String) constructor, so that reflection by class
     * name, as JobFactory does, can create it.
     */
    public static class EchoJob implements IJob {
        final String _jobData;

        public EchoJob(String jobData, String appName) {
            _jobData = jobData;
        }
    }

    /**
     * Passing null for jobType omits that key, and retry is spliced in raw, so it must begin with
     * a comma, as in ",\"retry\":{\"tries\":4}".
     */
    private static String backlog(String jobType, String priority, String retry) {
        return "{\"backlog-id\":\"b1_2\",\"priority\":\"" + priority + "\",\"jobData\":{\"n\":1},"
                + (jobType == null ? "" : "\"jobType\":\"" + jobType + "\",")
                + "\"AttributesInfo\":{\"os\":\"linux\"}" + retry + "}";
    }

    @Test
    public void backlogItemReadsAnEntryAndWritesChangesBack() throws Exception {
        // Priority " High " with spaces and capitals still maps to HIGH. An entry without retry
        // keeps getRetryInfo null, yet asText writes a default retry block with tries 1 of
        // maxTries 3.
        BacklogItem item = new BacklogItem(backlog(EchoJob.class.getName(), " High ", ""), APP);
        assertEquals("b1_2", item.getId());
        assertEquals(BacklogItemPriority.HIGH, item.getPriority());
        assertEquals("{\"n\":1}", item.getJobdata());
        assertNull(item.getRetryInfo());
        ObjectMapper mapper = new ObjectMapper();
        assertEquals(mapper.readTree("{\"lastWorker\":\"\",\"maxTries\":3,\"tries\":1}"),
                mapper.readTree(item.asText()).path("retry"));

        item.setPriority(BacklogItemPriority.LOW);
        item.setRetryInfo(mapper.readTree("{\"tries\":2}"));
        assertEquals("{\"tries\":2}", item.getRetryInfo());
        assertEquals("low", mapper.readTree(item.asText()).path("priority").asText());
        assertEquals(2, mapper.readTree(item.asText()).path("retry").path("tries").asInt());

        // getJob creates the class named by jobType and hands it jobData written back as text.
        IJob job = item.getJob();
        assertEquals("{\"n\":1}", ((EchoJob) job)._jobData);

        // The class x.Job does not exist, yet the entry parses, so the job class is not loaded
        // until getJob.
        BacklogItem retried = new BacklogItem(backlog("x.Job", "low", ",\"retry\":{\"tries\":4}"), APP);
        assertEquals("{\"tries\":4}", retried.getRetryInfo());
    }

    @Test
    public void backlogItemRejectsBadEntries() {
        assertThrows(IllegalArgumentException.class,
                () -> new BacklogItem(backlog(null, "high", ""), APP));
        assertThrows(IllegalArgumentException.class,
                () -> new BacklogItem(backlog("x.Job", "urgent", ""), APP));
    }

    @Test
    public void normalizedBacklogIdAndPriorityNames() {
        // The "_2" suffix is dropped, so "abc_2" becomes "abc", and an empty id stays empty.
        assertEquals("abc", BacklogItem.getNormailzedBacklogId("abc_2"));
        assertEquals("", BacklogItem.getNormailzedBacklogId(""));
        assertEquals(BacklogItemPriority.MEDIUM, BacklogItemPriority.getEnumFromString("medium"));
        assertEquals(Arrays.asList("high", "medium", "low"), BacklogItemPriority.toListOfStrings());
    }

    @Test
    public void workerSlotStateRoundTrip() throws Exception {
        WorkerSlotState state = new WorkerSlotState("w1", "{\"slots\":{\"max\":4,\"running\":3}}");
        assertEquals(4, state.getMaxSlots());
        assertEquals(3, state.getFilledSlots());
        assertEquals("{\"slots\":{\"max\":4,\"running\":3}}", state.asJson().toString());
        // An object without slots throws IllegalStateException, while a max given as the string
        // "4" throws IllegalArgumentException, so the two failures differ by type.
        assertThrows(IllegalStateException.class, () -> new WorkerSlotState("w1", "{}"));
        assertThrows(IllegalArgumentException.class,
                () -> new WorkerSlotState("w1", "{\"slots\":{\"max\":\"4\",\"running\":3}}"));
    }

    @Test
    public void mastersRankBySequenceNumber() {
        List<String> masters = new ArrayList<>(Arrays.asList("host_10", "b_x_2", "host_9"));
        masters.sort(RingUtils.MASTER_SEQUENTIAL_NODE_COMPARATOR);
        // Order follows the trailing sequence number as a number, 2, 9, 10, where plain string
        // order would put host_10 before host_9.
        assertEquals(Arrays.asList("b_x_2", "host_9", "host_10"), masters);
    }

    @Test
    public void ringEventsGoThroughTheTracer() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        Logger logger = Logger.getLogger(APP);
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            RingBC bc = new RingBC("master", APP);
            bc.addBacklog("b7", "{\"n\":1}");
            bc.masterDown("m_1", new RuntimeException("disk gone"));
            assertThrows(IllegalArgumentException.class, () -> bc.addBacklog("", "{}"));
        } finally {
            logger.removeHandler(handler);
        }
        // Records are read by index, which relies on the events arriving in call order on this
        // thread and on nothing else logging under this app name meanwhile.
        LogRecord added = records.get(0);
        assertEquals(Level.INFO, added.getLevel());
        assertTrue(added.getMessage(), added.getMessage().contains("backlog_added"));
        assertTrue(added.getMessage().contains("\"instanceId\":\"b7\""));
        // jobData is stored as a JSON string, not a nested object, so its quotes appear escaped in
        // the message.
        assertTrue(added.getMessage().contains("\"jobData\":\"{\\\"n\\\":1}\""));
        LogRecord down = records.get(1);
        assertEquals(Level.SEVERE, down.getLevel());
        assertTrue(down.getMessage().contains("master_down"));
        assertTrue(down.getMessage().contains("RuntimeException: disk gone"));
        // The rejected call emits no event, only its error.
        assertEquals(3, records.size());
    }
}
