/*
 * Holds one ZooKeeper client session, which the constructor opens and waits on until it is
 * connected. The connect string comes from AppConfig, so a system property can override
 * app.properties. The other methods pass straight to that session, with only watchChildren setting
 * a watch, and getTransaction wraps a multi-op so several nodes are created in one commit.
 * Construction errors are logged through the Tracer before being rethrown.
 */
package tenx.common.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooKeeper;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

/**
 * One ZooKeeper client session, connected to the address configured under ZK_CONNECT_STRING.
 */
public class GeneralLockGate {

    private static final String className = "GeneralLockGate";

    /**
     * Configuration key of the ZooKeeper connect string, e.g. localhost:2181.
     */
    public static final String ZK_CONNECT_STRING = "common.zookeeper.connect";

    /**
     * Used both as the session timeout given to ZooKeeper and as the longest the constructor waits
     * for the first connection.
     */
    private static final int SESSION_TIMEOUT_MS = 15000;

    private final ZooKeeper _zk;
    private final Tracer _t;

    /**
     * Returns once the session is connected.
     */
    public GeneralLockGate(final String appName) throws Exception {
        String my_name = "GeneralLockGate";
        Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
        _t = new Tracer(appName, className);
        try {
            String connectString = AppConfig.getString(ZK_CONNECT_STRING);
            Snippets.ThrowIfNullOrEmptyString(connectString, ZK_CONNECT_STRING + " is not set !");
            CountDownLatch connected = new CountDownLatch(1);
            // The default watcher opens the latch on the first SyncConnected event; later ones,
            // such as after a reconnect, count down a latch already at zero and change nothing.
            _zk = new ZooKeeper(connectString, SESSION_TIMEOUT_MS, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            if (!connected.await(SESSION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                // The client is closed so its background threads stop before the failure is
                // thrown.
                _zk.close();
                throw new IllegalStateException("cannot connect to zookeeper at " + connectString);
            }
        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        }
    }

    public boolean exists(final String path) throws Exception {
        return _zk.exists(path, false) != null;
    }

    public List<String> getChildren(final String path) throws Exception {
        return _zk.getChildren(path, false);
    }

    public String readEphemeralNode(final String path) throws Exception {
        return new String(_zk.getData(path, false, null), StandardCharsets.UTF_8);
    }

    /**
     * Sets a one-time watch on the children of path.
     */
    public void watchChildren(final String path, final Watcher watcher)
            throws KeeperException, InterruptedException {
        _zk.getChildren(path, watcher);
    }

    /**
     * Deletes the node and everything under it.
     */
    public void remove(final String path) throws Exception {
        ZKUtil.deleteRecursive(_zk, path);
    }

    public ZkTransaction getTransaction() {
        return new ZkTransaction(_zk.transaction());
    }

    public void close() throws InterruptedException {
        _zk.close();
    }
}
