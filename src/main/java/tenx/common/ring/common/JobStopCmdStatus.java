/*
 * Outcome of a job-stop command, as returned by CmdExecutor's stopJob.
 */
package tenx.common.ring.common;

public enum JobStopCmdStatus {
    STOPPED, CAN_NOT_STOP, NOT_FOUND
}
