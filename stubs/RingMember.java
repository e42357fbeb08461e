/*
 * STAND-IN: plays one master or worker instance of a ring, so that the library's ring commands
 * can be tried by hand. The ring's real master and worker programs are not in this repository;
 * this one only registers itself and answers ring commands, it runs no jobs.
 *
 * RingMember master|worker NAME [JOBID...]
 */
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.OpResult;

import tenx.common.ring.common.RingConstants;
import tenx.common.ring.common.RingEvent;
import tenx.common.ring.common.RingProperty;
import tenx.common.ring.common.WorkerSlotState;
import tenx.common.ring.common.ZkNodeWatch;
import tenx.common.utils.config.AppConfig;
import tenx.common.zookeeper.GeneralLockGate;
import tenx.common.zookeeper.ZkTransaction;

public class RingMember {

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !(args[0].equals(RingConstants.ZK_MASTER_NODE)
                || args[0].equals(RingConstants.ZK_WORKER_NODE))) {
            System.err.println("usage: RingMember master|worker NAME [JOBID...]");
            System.exit(2);
        }
        String role = args[0];
        String name = args[1];
        List<String> jobIds = Arrays.asList(args).subList(2, args.length);
        String ring = "/" + AppConfig.getString(RingProperty.COMMON_RING_ID);
        GeneralLockGate zk = new GeneralLockGate("ring-member");

        for (String path : Arrays.asList(ring, ring + "/" + RingConstants.ZK_MASTER_NODE,
                ring + "/" + RingConstants.ZK_WORKER_NODE)) {
            if (!zk.exists(path)) {
                try {
                    create(zk, path, null, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException e) {
                    // another instance created it meanwhile
                }
            }
        }
        byte[] data = role.equals(RingConstants.ZK_WORKER_NODE)
                ? new WorkerSlotState(name, 2, 0).asJson().toString().getBytes(StandardCharsets.UTF_8)
                : null;
        String me = ZkNodeWatch.getNodeNamefromPath(
                create(zk, ring + "/" + role + "/" + name + "_", data, CreateMode.EPHEMERAL_SEQUENTIAL));
        System.out.println("registered " + role + " " + me);

        while (true) {
            for (String cmd : zk.getChildren(ring)) {
                String node = ring + "/" + cmd + "/" + me;
                String reply = replyTo(cmd, jobIds);
                if (reply == null || !zk.exists(node) || zk.exists(node + "/" + reply)) {
                    continue;
                }
                try {
                    create(zk, node + "/" + reply, null, CreateMode.PERSISTENT);
                } catch (KeeperException.NoNodeException e) {
                    // the command ended meanwhile
                    continue;
                }
                System.out.println(cmd + " -> " + reply);
                if (reply.equals(RingEvent.SYS_SHUTDOWN.toString())) {
                    zk.close();
                    return;
                }
            }
            Thread.sleep(200);
        }
    }

    private static String create(GeneralLockGate zk, String path, byte[] data, CreateMode mode)
            throws Exception {
        ZkTransaction t = zk.getTransaction();
        t.create(path, data, mode);
        return ((OpResult.CreateResult) t.commit().get(0)).getPath();
    }

    /**
     * The reply child for a command node, or null for a node that is no command.
     */
    private static String replyTo(String cmd, List<String> jobIds) {
        if (cmd.equals(RingEvent.SYS_SHUTDOWN.toString()) || cmd.equals(RingEvent.SYS_PAUSE.toString())
                || cmd.equals(RingEvent.SYS_RESUME.toString())) {
            return cmd;
        }
        if (cmd.startsWith(RingEvent.SYS_JOB_STOP + "_")) {
            List<String> named = Arrays.asList(cmd.split("_"));
            return Collections.disjoint(named.subList(1, named.size()), jobIds)
                    ? RingEvent.SYS_JOB_NOT_FOUND.toString()
                    : RingEvent.SYS_JOB_STOP_DONE.toString();
        }
        return null;
    }
}
