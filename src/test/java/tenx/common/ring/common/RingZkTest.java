/*
 * Integration tests that start an in-process ZooKeeper server on a free loopback port once per
 * class and point GeneralLockGate at it through a system property. Before each test a fresh ring,
 * named ring1, ring2 and so on, is built in one transaction. The reply helper's daemon thread
 * answers command nodes as the ring's instances would, while the test calls CmdExecutor or RingBC
 * and checks the result, the printed output or the nodes left behind.
 */
package tenx.common.ring.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.Timeout;

import tenx.common.zookeeper.GeneralLockGate;
import tenx.common.zookeeper.ZkTransaction;

/**
 * Ring commands and queries against an in-process ZooKeeper server. A thread plays the ring's
 * instances by creating their reply nodes. Each test has its own ring: masters a_10 and b_9
 * (b_9 ranks first), workers w1_1 and w2_2.
 */
public class RingZkTest {

    private static final String APP = "ring-zk-test";
    private static ServerCnxnFactory _factory;
    /**
     * Incremented before each test so every test works under its own ring root and nodes left by
     * an earlier test cannot interfere.
     */
    private static int _ringCount = 0;

    @Rule
    public Timeout _timeout = Timeout.seconds(60);

    private GeneralLockGate _zk;
    private String _ring;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = Files.createTempDirectory("zk").toFile();
        ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
        _factory = ServerCnxnFactory.createFactory(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        _factory.startup(server);
        // AppConfig reads system properties before app.properties, so no file is needed to reach
        // this server.
        System.setProperty(GeneralLockGate.ZK_CONNECT_STRING,
                "127.0.0.1:" + _factory.getLocalPort());
    }

    @AfterClass
    public static void stopServer() {
        _factory.shutdown();
    }

    @Before
    public void createRing() throws Exception {
        _ring = "ring" + (++_ringCount);
        // The tests give CmdExecutor only the app name, so they rely on it finding the ring
        // through this property.
        System.setProperty(RingProperty.COMMON_RING_ID, _ring);
        _zk = new GeneralLockGate(APP);
        ZkTransaction t = _zk.getTransaction();
        // The empty suffix creates the ring root first. Parents must come before their children
        // within one transaction, and if any create fails none is applied.
        for (String path : Arrays.asList("", "/master", "/master/a_10", "/master/b_9", "/worker")) {
            t.create("/" + _ring + path, null, CreateMode.PERSISTENT);
        }
        t.create("/" + _ring + "/worker/w1_1", bytes("{\"slots\":{\"max\":4,\"running\":1}}"),
                CreateMode.PERSISTENT);
        t.create("/" + _ring + "/worker/w2_2", bytes("{\"slots\":{\"max\":2,\"running\":2}}"),
                CreateMode.PERSISTENT);
        t.commit();
    }

    @After
    public void closeGate() throws Exception {
        _zk.close();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private boolean exists(String node) throws Exception {
        return _zk.exists("/" + _ring + "/" + node);
    }

    /**
     * Plays the instances: waits for /<ring>/<command>/<instance>, then creates its reply child.
     * Holds the ring state seen when the first command node appeared.
     */
    private AtomicReference<String> reply(String command, String... instanceReplies) {
        AtomicReference<String> stateSeen = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                for (int i = 0; i < instanceReplies.length; i += 2) {
                    String node = command + "/" + instanceReplies[i];
                    // Polls every 20 ms instead of setting a watch. The 60-second Timeout rule
                    // bounds the test, and the thread is a daemon, so a poll that never ends does
                    // not keep the JVM alive.
                    while (!exists(node)) {
                        Thread.sleep(20);
                    }
                    // compareAndSet keeps only the first state read, taken once the first command
                    // node exists and before any reply, so the test sees the ring state during the
                    // command.
                    stateSeen.compareAndSet(null, RingBC.getRingState(_ring, APP));
                    ZkTransaction tr = _zk.getTransaction();
                    tr.create("/" + _ring + "/" + node + "/" + instanceReplies[i + 1], null,
                            CreateMode.PERSISTENT);
                    tr.commit();
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        return stateSeen;
    }

    private static String printedBy(ThrowingRunnable action) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so the real stream comes
        // back even when the action throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    @Test
    public void ringInfoAndQueries() throws Throwable {
        String info = printedBy(() -> new CmdExecutor(APP).printRingInfo());
        assertTrue(info, info.contains("RING_ID : " + _ring));
        // b_9 is printed before a_10 because masters rank by sequence number, 9 before 10.
        assertTrue(info, info.indexOf("b_9") < info.indexOf("a_10"));
        assertTrue(info, info.contains("w1_1") && info.contains("w2_2"));

        assertEquals(Arrays.asList("b_9", "a_10"), RingBC.getAllMasterInstances(_ring, APP));
        List<WorkerSlotState> workers = RingBC.getWorkers(_ring, APP);
        assertEquals(2, workers.size());
        for (WorkerSlotState w : workers) {
            assertEquals(w.getName().equals("w1_1") ? 4 : 2, w.getMaxSlots());
            assertEquals(w.getName().equals("w1_1") ? 1 : 2, w.getFilledSlots());
        }
        assertEquals("running", RingBC.getRingState(_ring, APP));
    }

    @Test
    public void shutdownWaitsForEveryInstance() throws Exception {
        // Instances are given as name and reply pairs, and here all four answer shutdown.
        AtomicReference<String> state = reply("shutdown", "a_10", "shutdown", "b_9", "shutdown",
                "w1_1", "shutdown", "w2_2", "shutdown");
        new CmdExecutor(APP).runRingShutdownCmd();
        assertEquals("shutdown", state.get());
        // The shutdown node is gone once runRingShutdownCmd returns, so the command removes it
        // after the replies arrive.
        assertFalse(exists("shutdown"));
    }

    @Test
    public void pauseThenResumeFollowTheFirstRankedMaster() throws Exception {
        // Only b_9, the first-ranked master, is answered, and that is enough for runPauseCmd to
        // return.
        reply("pause", "b_9", "pause");
        new CmdExecutor(APP).runPauseCmd();
        // Unlike shutdown, the pause node stays after the command, and the ring state reads pause
        // until resume removes it.
        assertTrue(exists("pause"));
        assertEquals("pause", RingBC.getRingState(_ring, APP));

        reply("resume", "a_10", "resume", "b_9", "resume");
        new CmdExecutor(APP).runResumeCmd();
        assertFalse(exists("pause"));
        assertFalse(exists("resume"));
        assertEquals("running", RingBC.getRingState(_ring, APP));
    }

    @Test
    public void resumeWithoutPauseSendsNothing() throws Throwable {
        assertTrue(printedBy(() -> new CmdExecutor(APP).runResumeCmd())
                .contains("Ring is not paused ..."));
        assertFalse(exists("resume"));
    }

    @Test
    public void jobStopOutcomes() throws Exception {
        // A single job-stop-done among the replies makes the outcome STOPPED, even though the
        // other worker reports job-not-found.
        reply("stop_job1_g1", "w1_1", "job-not-found", "w2_2", "job-stop-done");
        assertEquals(JobStopCmdStatus.STOPPED, new CmdExecutor(APP).runJobStopCmd("job1", "g1"));
        assertFalse(exists("stop_job1_g1"));

        // The one-argument form uses stop_ followed by the instance id as its command node; only
        // w2_2 is answered, and the test expects CAN_NOT_STOP.
        reply("stop_i7", "w2_2", "job-can-not-stop");
        assertEquals(JobStopCmdStatus.CAN_NOT_STOP, new CmdExecutor(APP).runJobStopCmd("i7"));

        // When both workers report job-not-found, the outcome is NOT_FOUND.
        reply("stop_job2_g1", "w1_1", "job-not-found", "w2_2", "job-not-found");
        assertEquals(JobStopCmdStatus.NOT_FOUND, new CmdExecutor(APP).runJobStopCmd("job2", "g1"));
    }
}
