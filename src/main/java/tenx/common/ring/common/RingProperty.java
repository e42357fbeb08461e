package tenx.common.ring.common;

/**
 * Names of configuration properties for the ring. The values are the keys looked up, not defaults.
 * They are matched literally, so configuration files must use these exact spellings, including
 * common.ring.cleaup.job.types.onbootup.
 */
public class RingProperty 
{
	/**
	 * Ring name.
	 */
	public static String COMMON_RING_ID = "common.ring.id";

	/**
	 * ZooKeeper or Redis etc for state keeping
	 */
	public static String COMMON_RING_STATE_KEEPER = "common.ring.statekeeper";
	
	/**
	 * All JOB types that needs to cleaned up on boot up
	 */
	public static String COMMON_RING_CLEANUP_JOB_TYPES_ON_BOOTUP = "common.ring.cleaup.job.types.onbootup";
	
	/**
	 * Master load balancer algorithm
	 */
	public static String COMMON_RING_MASTER_LOAD_BALANCER = "common.ring.master.loadbalancer";
	
	
	/**
	 * Backlog reader for master.
	 */
	public static String COMMON_RING_MASTER_BACKLOG_READER = "common.ring.master.backlog.reader";
	
	/**
	 * Backlog writer for master.
	 */
	public static String COMMON_RING_MASTER_BACKLOG_WRITER = "common.ring.master.backlog.writer";
	
	/**
	 * No of master attempts to assign a batch of records to workers.
	 */
	public static String COMMON_RING_MASTER_BACKLOG_ASSIGN_ATTEMPTS = "common.ring.master.backlog.assign.attempts"; 
	
	/**
	 * No of configs read by master to access backlog queue and assign it to waiting workers.
	 */
	public static String COMMON_RING_MASTER_BACKLOG_BUFFER_SIZE = "common.ring.master.backlog.buffer.size";
	
	/**
	 * Time to sleep before next master poll 
	 */
	public static String COMMON_RING_MASTER_BACKLOG_POLL_TIME = "common.ring.master.backlog.poll.time";
	
	/**
	 * Backlog reader for worker.
	 */
	public static String COMMON_RING_WORKER_BACKLOG_READER = "common.ring.worker.backlog.reader";
	
	/**
	 * No of backlogs needs to be buffered from master.
	 */
	public static String COMMON_RING_WORKER_BACKLOG_BUFFER_SIZE = "common.ring.worker.backlog.buffer.size";
	
	/**
	 * No of worker threads in host
	 */
	public static String COMMON_RING_WORKER_THREADS = "common.ring.worker.threads";
	
	/**
	 * No of worker attempts to execute a backlog
	 */
	public static String COMMON_RING_WORKER_BACKLOG_EXECUTION_ATTEMPTS = "common.ring.worker.backlog.execution.attempts";
	
	/**
	 * Place holder for custom properties, comma separated name-value pairs
	 */
	public static String COMMON_RING_WORKER_USER_ATTRIBUTES = "common.ring.worker.user.attributes";
	
	/**
	 * Place holder for custom properties, comma separated name-value pairs
	 */
	public static String COMMON_RING_WORKER_SYSTEM_ATTRIBUTES = "common.ring.worker.system.attributes";
	
	/**
	 * After bootup, we may need to execute some actions
	 */
	public static String COMMON_RING_BOOTUP_ACTIONS = "common.ring.bootup.actions";
}
