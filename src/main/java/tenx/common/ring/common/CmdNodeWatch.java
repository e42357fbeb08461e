/*
 * Watches one ZooKeeper node, /<ring id>/<command>/<instance id>, for child nodes named after
 * system events, and turns each newly appearing one into a call on the listener given at
 * construction. processEvent compares the current children with the list it saw last time, so a
 * child that stays present fires only once. After each pass it stores the new list and re-arms the
 * ZooKeeper watch. CmdExecutor starts each watch only after committing the node it watches.
 */
package tenx.common.ring.common;

import java.util.ArrayList;
import java.util.List;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.GeneralLockGate;

public class CmdNodeWatch extends ZkNodeWatch {

    private static final String className = "CmdNodeWatch";

    /**
     * Identifies the reporting instance in every listener call and forms the last path segment.
     */
    private String _instanceId;
    private Tracer _t;
    private String _appName;
    ISysCmdListener _cmdListener;
    /**
     * Child names seen on the previous pass. It starts empty, so children already present on the
     * first pass all fire.
     */
    private List<String> _children = new ArrayList<String>();
    private List<String> _commands = new ArrayList<String>();

    public CmdNodeWatch(final GeneralLockGate zkGate,
            final String instanceId,
            final String cmd,
            final ISysCmdListener cmdListener,
            final String appName)
            throws Exception {

        super(zkGate, appName);
        Snippets.ThrowIfNullOrEmptyString(instanceId, "instanceId cannot be null or empty !");
        this._instanceId = instanceId;
        Snippets.ThrowIfNull(cmdListener, "listcmdListenerener cannot be null !");
        this._cmdListener = cmdListener;
        this._appName = appName;
        String ringId = AppConfig.getString(RingProperty.COMMON_RING_ID);
        // Ring id "r1", command text "c" and instance "m1" give "/r1/c/m1". The command text must
        // match the name CmdExecutor used for the parent node.
        this._nodePath = "/"
                + ringId
                + "/" + cmd
                + "/" + this._instanceId;

        initialize();

        this._t = new Tracer(this._appName, className);

    }

    private void initialize() {

        this._commands.add(RingEvent.SYS_SHUTDOWN.toString());
        this._commands.add(RingEvent.SYS_PAUSE.toString());
        this._commands.add(RingEvent.SYS_RESUME.toString());
        this._commands.add(RingEvent.SYS_JOB_FOUND.toString());
        this._commands.add(RingEvent.SYS_JOB_NOT_FOUND.toString());
        this._commands.add(RingEvent.SYS_JOB_NOT_FOUND.toString());
        this._commands.add(RingEvent.SYS_JOB_CAN_NOT_STOP.toString());
        this._commands.add(RingEvent.SYS_JOB_STOP_DONE.toString());
    }

    /**
     * Runs one pass at once so that children created before the watch was set are handled, then
     * calls lookForMissedEvents.
     */
    public void start() throws Exception {
        this.processEvent();
        this.lookForMissedEvents();
    }

    /**
     * Deleting the watched node triggers no listener call.
     */
    @Override
    protected void nodeDeletedEvent() {
    }

    /**
     * An event fires when its name is in the fresh child list but not in the previous one. For
     * example, previous [] and current [pause] calls onPaused, while a later pass with [pause]
     * again calls nothing. Checks run in a fixed order from shutdown to stop-done, and a listener
     * exception ends the pass before the snapshot is saved.
     */
    @Override
    protected void processEvent() throws Exception {

        String my_name = "processEvent";
        try {

            List<String> children = this._zookeeper.getChildren(this._nodePath);

            if (!this._children.contains(RingEvent.SYS_SHUTDOWN.toString())
                    && children.contains(RingEvent.SYS_SHUTDOWN.toString())) {

                this._cmdListener.onShutdown(this._instanceId);

            }

            if (!this._children.contains(RingEvent.SYS_PAUSE.toString())
                    && children.contains(RingEvent.SYS_PAUSE.toString())) {

                this._cmdListener.onPaused(this._instanceId);

            }

            if (!this._children.contains(RingEvent.SYS_RESUME.toString())
                    && children.contains(RingEvent.SYS_RESUME.toString())) {

                this._cmdListener.onResumed(this._instanceId);

            }

            if (!this._children.contains(RingEvent.SYS_JOB_FOUND.toString())
                    && children.contains(RingEvent.SYS_JOB_FOUND.toString())) {

                this._cmdListener.onJobFound(this._instanceId);

            }

            if (!this._children.contains(RingEvent.SYS_JOB_NOT_FOUND.toString())
                    && children.contains(RingEvent.SYS_JOB_NOT_FOUND.toString())) {

                this._cmdListener.onJobNotFound(this._instanceId);

            }

            if (!this._children.contains(RingEvent.SYS_JOB_CAN_NOT_STOP.toString())
                    && children.contains(RingEvent.SYS_JOB_CAN_NOT_STOP.toString())) {

                this._cmdListener.onJobNotStoppable(this._instanceId);

            }

            if (!this._children.contains(RingEvent.SYS_JOB_STOP_DONE.toString())
                    && children.contains(RingEvent.SYS_JOB_STOP_DONE.toString())) {

                this._cmdListener.onJobStopped(this._instanceId);

            }

            // Saving the snapshot only after the checks is what keeps a lasting child from firing
            // twice.
            this._children = children;

            // Re-arms the watch so the next change to the children triggers another pass.
            this.setWatchIfNotWatching();

        } catch (Exception e) {
            this._t.error(my_name, e);
            throw e;
        }

    }
}
