/*
 * Issues ring-wide system commands (shutdown, pause, resume, job stop) through ZooKeeper and
 * blocks until the targeted instances answer. The constructor reads the ring's master and worker
 * instance names once. Each run method builds a command node with one child per target instance in
 * a transaction and starts a CmdNodeWatch on each child after commit. It then polls state that
 * those watches change through the ISysCmdListener callbacks below. Vote sets are read and written
 * under this object's monitor, while the pause and stop flags are volatile. Each run method closes
 * the gate in its finally block.
 */
package tenx.common.ring.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.zookeeper.CreateMode;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.GeneralLockGate;
import tenx.common.zookeeper.ZkTransaction;

public class CmdExecutor implements ISysCmdListener {

    /**
     * ZooKeeper access for reads, transactions and removals; every run method closes it when it
     * finishes.
     */
    private GeneralLockGate _zk;
    private String _ringId;
    /**
     * Master instance names captured at construction, sorted with the master comparator; empty
     * when the ring has no master node.
     */
    private List<String> _masters;
    /**
     * Worker instance names captured at construction, in the order ZooKeeper returns them.
     */
    private List<String> _workers;
    private String _ringNodePath;
    private String _appName;
    private Tracer _t;
    /**
     * Watches created by the run methods; each start loop starts every watch in this list.
     */
    private List<CmdNodeWatch> _watchers = new ArrayList<CmdNodeWatch>();
    /**
     * Distinct instances that reported shutdown, counted by runRingShutdownCmd under the monitor.
     */
    private HashSet<String> _shutdownVotes = new HashSet<String>();
    /**
     * Set by onPaused and cleared by onResumed, in each case only on the first master's report.
     * The pause and resume commands wait on it.
     */
    private volatile boolean _paused = false;
    /**
     * Distinct workers that reported the job missing.
     */
    private HashSet<String> _jobNotFoundVotes = new HashSet<String>();
    /**
     * Written from listener callbacks and read in stopJob's wait loop, hence volatile.
     */
    volatile boolean _jobStopped = false;
    /**
     * Starts true; a single can't-stop report clears it and ends the stop wait.
     */
    volatile boolean _isJobStoppable = true;

    public CmdExecutor(final String appName)
            throws Exception {

        Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");
        this._appName = appName;
        this._zk = new GeneralLockGate(this._appName);
        this._masters = new ArrayList<String>();
        this._workers = new ArrayList<String>();
        this._t = new Tracer(this._appName, "CmdExecutor");

        initialize();

    }

    /**
     * Builds node paths under /<ring id>. A missing master or worker container leaves the matching
     * list empty instead of failing.
     */
    private void initialize() throws Exception {
        String my_name = "initialize";
        try {
            this._ringId = AppConfig.getString(RingProperty.COMMON_RING_ID);
            this._ringNodePath = "/" + this._ringId;

            String masterNode = this._ringNodePath
                    + "/"
                    + RingConstants.ZK_MASTER_NODE;
            if (this._zk.exists(masterNode))
            {
                this._masters = this._zk.getChildren(masterNode);
                Collections.sort(this._masters, RingUtils.MASTER_SEQUENTIAL_NODE_COMPARATOR);
            }

            String workerNode = this._ringNodePath
                    + "/"
                    + RingConstants.ZK_WORKER_NODE;
            if (_zk.exists(workerNode))
            {
                this._workers = _zk.getChildren(workerNode);
            }

        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        }

    }

    /**
     * Prints the lists captured at construction; it does not re-read ZooKeeper.
     */
    public void printRingInfo() {
        System.out
                .println("----------------------------------------");
        System.out.println("RING_ID : " + this._ringId);
        System.out
                .println("----------------------------------------");
        System.out
        .println("----------------------------------------------------------------------------------------");
        System.out.println("MASTER INSTANCES :");
        System.out
        .println("----------------------------------------------------------------------------------------");
        for (String m : this._masters) {
            System.out.println(m);
        }
        System.out
        .println("----------------------------------------------------------------------------------------");
        System.out
        .println("----------------------------------------------------------------------------------------");
        System.out.println("WORKER INSTANCES :");
        System.out
        .println("----------------------------------------------------------------------------------------");
        for (String w : this._workers) {
            System.out.println(w);
        }
        System.out
        .println("----------------------------------------------------------------------------------------\n\n");
    }

    /**
     * Sends shutdown to every master and worker and returns once each has voted.
     */
    public void runRingShutdownCmd() throws Exception {
        String my_name = "runRingShutdownCmd";
        try {
            // The command node and its per-instance children are queued on the transaction and
            // created by commit.
            ZkTransaction t = this._zk.getTransaction();
            String cmdNode = this._ringNodePath + "/" + RingEvent.SYS_SHUTDOWN;
            t.create(cmdNode, null, CreateMode.PERSISTENT);

            // create children
            for (String m : this._masters) {
                String n = cmdNode + "/" + m;
                t.create(n, null, CreateMode.PERSISTENT);
                CmdNodeWatch watch = new CmdNodeWatch(this._zk, m,
                        RingEvent.SYS_SHUTDOWN.toString(),
                        this, this._appName);
                this._watchers.add(watch);
            }

            for (String w : this._workers) {
                String n = cmdNode + "/" + w;
                t.create(n, null, CreateMode.PERSISTENT);
                CmdNodeWatch watch = new CmdNodeWatch(this._zk, w,
                        RingEvent.SYS_SHUTDOWN.toString(),
                        this, this._appName);
                this._watchers.add(watch);
            }

            t.commit();

            // Each watch reads the children of its own node, so the watches start only after
            // commit has created those nodes.
            for (CmdNodeWatch w : this._watchers) {
                w.start();
            }

            // Polls every 200 ms until the distinct vote count equals the target count. With 2
            // masters and 3 workers it ends after 5 instances report; with none it ends after the
            // first sleep.
            boolean wait = true;
            int tv = this._masters.size() + this._workers.size();
            int cv = 0;
            while (wait) {
                synchronized (this) {
                    cv = this._shutdownVotes.size();
                }

                if (tv == cv) {
                    wait = false;
                }
                Thread.sleep(200);
            }

            // The command node is removed only after every vote is in; an exception skips the
            // removal.
            this._zk.remove(cmdNode);

        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        } finally {
            this._zk.close();
        }

    }

    /**
     * Sends pause to masters only, so workers get no child node. Returns once the first master in
     * comparator order reports paused, whatever the others do.
     */
    public void runPauseCmd() throws Exception {
        String my_name = "runPauseCmd";
        try {
            ZkTransaction t = this._zk.getTransaction();
            String cmdNode = this._ringNodePath + "/" + RingEvent.SYS_PAUSE;
            t.create(cmdNode, null, CreateMode.PERSISTENT);

            // create children
            for (String m : this._masters) {
                String n = cmdNode + "/" + m;
                t.create(n, null, CreateMode.PERSISTENT);
                CmdNodeWatch watch = new CmdNodeWatch(this._zk, m,
                        RingEvent.SYS_PAUSE.toString(), this, this._appName);
                this._watchers.add(watch);
            }

            t.commit();

            for (CmdNodeWatch w : this._watchers) {
                w.start();
            }

            while (!this._paused) {
                Thread.sleep(200);
            }

        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        } finally {
            this._zk.close();
        }

    }

    /**
     * Resume applies only while a pause node exists; otherwise it prints a notice and returns
     * without creating anything.
     */
    public void runResumeCmd() throws Exception {
        String my_name = "runResumeCmd";
        try {

            String pauseCmdNode = this._ringNodePath + "/"
                    + RingEvent.SYS_PAUSE;
            String resumeCmdNode = this._ringNodePath + "/"
                    + RingEvent.SYS_RESUME;
            if (!_zk.exists(pauseCmdNode)) {
                System.out.println("Ring is not paused ...");
                return;
            }

            // Forcing the flag true makes the wait below block until onResumed sees the first
            // master's report and clears it. onResumed ignores reports while the flag is false.
            this._paused = true;

            ZkTransaction t = this._zk.getTransaction();
            t.create(resumeCmdNode, null, CreateMode.PERSISTENT);

            // create children
            for (String m : this._masters) {
                String n = resumeCmdNode + "/" + m;
                t.create(n, null, CreateMode.PERSISTENT);
                CmdNodeWatch watch = new CmdNodeWatch(this._zk, m,
                        RingEvent.SYS_RESUME.toString(), this, this._appName);
                this._watchers.add(watch);
            }

            t.commit();

            for (CmdNodeWatch w : this._watchers) {
                w.start();
            }

            // The pause node is removed after the resume watches start, and the resume node is
            // removed after the first master answers.
            this._zk.remove(pauseCmdNode);
            while (this._paused) {
                Thread.sleep(200);
            }

            this._zk.remove(resumeCmdNode);

        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        } finally {
            this._zk.close();
        }

    }

    /**
     * Sends a stop command to every worker and reports how it ended. The result is STOPPED if any
     * worker stopped the job, else CAN_NOT_STOP if any refused, else NOT_FOUND once all workers
     * reported it missing.
     */
    private JobStopCmdStatus stopJob(final String commandNode) throws Exception {
        String my_name = "stopJob";
        try {

            String cmdNodePath = this._ringNodePath + "/"
                    + commandNode;
            ZkTransaction t = this._zk.getTransaction();
            // root node
            if (!this._zk.exists(cmdNodePath)) {
                t.create(cmdNodePath, null, CreateMode.PERSISTENT);
            }

            // create children
            for (String w : this._workers) {
                String n = cmdNodePath + "/" + w;
                t.create(n, null, CreateMode.PERSISTENT);
                CmdNodeWatch watch = new CmdNodeWatch(this._zk, w, commandNode,
                        this, this._appName);
                this._watchers.add(watch);
            }

            t.commit();

            for (CmdNodeWatch w : this._watchers) {
                w.start();
            }

            // Loops until a stop or can't-stop report arrives or every worker has voted not found.
            // With 3 workers, the third distinct not-found vote makes cv 3 and ends it; with no
            // workers it ends on the first pass.
            boolean wait = true;
            int tv = this._workers.size();
            int cv = 0;
            while (wait) {
                if (this._isJobStoppable && !this._jobStopped) {

                    synchronized (this) {
                        cv = this._jobNotFoundVotes.size();
                    }

                    if (tv == cv) {
                        wait = false;
                    }
                    continue;
                }

                wait = false;
            }

            this._zk.remove(cmdNodePath);

            // A stop report takes precedence over a can't-stop report if both arrived.
            if (this._jobStopped) {
                return JobStopCmdStatus.STOPPED;
            } else if (!this._isJobStoppable) {
                return JobStopCmdStatus.CAN_NOT_STOP;
            } else {
                return JobStopCmdStatus.NOT_FOUND;
            }
        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        } finally {
            this._zk.close();
        }
    }

    /**
     * Targets a job by id and group: jobId "j1" and groupid "g2" give a command node named with
     * the job-stop event text followed by _j1_g2.
     */
    public JobStopCmdStatus runJobStopCmd(final String jobId,
            final String groupid)
            throws Exception {
        String my_name = "runJobStopCmd";
        try {
            Snippets.ThrowIfNullOrEmptyString(jobId, "jobId cannot be null or empty !");
            Snippets.ThrowIfNullOrEmptyString(groupid, "groupid cannot be null or empty !");
            String cmdNode = RingEvent.SYS_JOB_STOP + "_" + jobId + "_"
                    + groupid;

            return stopJob(cmdNode);
        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        }

    }

    /**
     * Targets one instance by id: the node name is the job-stop event text followed by an
     * underscore and the id.
     */
    public JobStopCmdStatus runJobStopCmd(final String instanceId) throws Exception {
        String my_name = "runJobStopCmd";
        try {
            Snippets.ThrowIfNullOrEmptyString(instanceId, "instanceId cannot be null or empty !");
            String cmdNode = RingEvent.SYS_JOB_STOP + "_" + instanceId;

            return stopJob(cmdNode);
        } catch (Exception e) {
            _t.error(my_name, e);
            throw e;
        }

    }

    /**
     * Synchronized with the vote count read in runRingShutdownCmd; repeat reports from one
     * instance count once.
     */
    @Override
    public synchronized void onShutdown(String instanceId) throws Exception {
        String my_name = "onShutdown";
        try {
            Snippets.ThrowIfNullOrEmptyString(instanceId, "instanceId cannot be null or empty !");
            if (!this._shutdownVotes.contains(instanceId)) {
                this._shutdownVotes.add(instanceId);
                this._t.debug(my_name, instanceId + " stopped !!");
            }
        } catch (Exception e) {
            this._t.error(my_name, e);
            throw e;
        }
    }

    /**
     * Re-reads and sorts the master list on every call, and only a report from the first master
     * sets the flag. An empty master list makes get(0) throw.
     */
    @Override
    public synchronized void onPaused(String instanceId) throws Exception {

        String masterNode = this._ringNodePath
                + "/"
                + RingConstants.ZK_MASTER_NODE;

        List<String> masters = _zk.getChildren(masterNode);
        Collections.sort(masters, RingUtils.MASTER_SEQUENTIAL_NODE_COMPARATOR);
        if (masters.get(0).equals(instanceId) && !_paused) {
            this._paused = true;
        }
    }

    /**
     * Clears the flag only for the first master's report and only while paused, using a freshly
     * read and sorted master list.
     */
    @Override
    public synchronized void onResumed(String instanceId) throws Exception {
        String my_name = "onResumed";
        try {
            String masterNode = this._ringNodePath
                    + "/"
                    + RingConstants.ZK_MASTER_NODE;

            List<String> masters = _zk.getChildren(masterNode);
            Collections.sort(masters, RingUtils.MASTER_SEQUENTIAL_NODE_COMPARATOR);
            if (masters.get(0).equals(instanceId) && _paused) {
                this._paused = false;
            }

        } catch (Exception e) {
            this._t.error(my_name, e);
            throw e;
        }
    }

    /**
     * Only prints; a found report does not end stopJob's wait.
     */
    @Override
    public synchronized void onJobFound(String instanceId) throws Exception {
        String my_name = "onJobFound";
        try {
            System.out.println("JOB FOUND : worker - " + instanceId);
        } catch (Exception e) {
            this._t.error(my_name, e);
            throw e;
        }
    }

    /**
     * Records each worker once, so the count matches the number of distinct workers.
     */
    @Override
    public synchronized void onJobNotFound(String instanceId) throws Exception {
        String my_name = "onJobNotFound";
        try {
            Snippets.ThrowIfNullOrEmptyString(instanceId, "instanceId cannot be null or empty !");
            if (!this._jobNotFoundVotes.contains(instanceId)) {
                this._jobNotFoundVotes.add(instanceId);
            }
        } catch (Exception e) {
            this._t.error(my_name, e);
            throw e;
        }
    }

    /**
     * Clearing the flag ends stopJob's wait with CAN_NOT_STOP unless a stop report also arrived.
     */
    @Override
    public synchronized void onJobNotStoppable(String instanceId) throws Exception {
        String my_name = "onJobNotStoppable";
        try {
            this._isJobStoppable = false;
        } catch (Exception e) {
            this._t.error(my_name, e);
            throw e;
        }
    }

    /**
     * Not synchronized; the volatile flag makes the write visible to stopJob's loop.
     */
    @Override
    public void onJobStopped(String instanceId) throws Exception {
        String my_name = "onJobStopped";
        try {
            this._jobStopped = true;
        } catch (Exception e) {
            this._t.error(my_name, e);
            throw e;
        }
    }

}
