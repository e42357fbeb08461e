/*
 * Ring events, each carrying the string its toString returns; RingBC matches SYS_SHUTDOWN and
 * SYS_PAUSE against node names.
 */
package tenx.common.ring.common;

public enum RingEvent 
{
	/**
	 * The four RING_ constants share an empty string, so their toString values cannot tell them
	 * apart.
	 */
	RING_LEADER_SELECTED(""),
	RING_WORKER_UP(""),
	RING_WORKER_DOWN(""),
	RING_LEADER_DOWN(""),
	SYS_SHUTDOWN("shutdown"),
	SYS_PAUSE("pause"),
	SYS_RESUME("resume"),
	SYS_BOOTUP_DONE("bootup"),
	SYS_JOB_FOUND("job-found"),
	SYS_JOB_NOT_FOUND("job-not-found"),
	SYS_JOB_STOP("stop"),
	SYS_JOB_INSTANCE_STOP("stop-instance"),
	SYS_JOB_CAN_NOT_STOP("job-can-not-stop"),
	SYS_JOB_STOP_DONE("job-stop-done"),
	BACKLOG_ABANDON("abandoned"),
	WORKER_SLOT_FREED_UP("slot-freed-up");
	
	private String name;
	
	RingEvent(String stringVal)
	{
		name = stringVal;
	}	
	
	public String toString()
	{
		return(name);
	}

}
