/*
 * Shared string keys for job and worker JSON fields and for ZooKeeper node and component names
 * used across the ring.
 */
package tenx.common.ring.common;

public class RingConstants 
{
	public static final String OPERATING_SYSTEM="operatingSystem";	
	public static final String NO_OF_TRIES= "noOfTries";	
	public static final String BACKLOGS_PATH= "backlogs-path";	
	public static final String BACKLOG_ID= "backlog-id";	
	public static final String PRIORITY= "priority";	
	public static final String JOB_DATA= "jobData";	
	public static final String JOB_TYPE = "jobType";	
	public static final String TYPE = "type";	
	public static final String JOB_REQUIREMENTS= "JobRequiremets";	
	public static final String RETRY= "retry";	
	public static final String LAST_WORKER= "lastWorker";	
	public static final String MAX_RETRY= "maxTries";
	public static final String Tries= "tries";	
	/**
	 * SLOTS, SLOTS_MAX and SLOTS_RUNNING form the nested slots object with max and running that
	 * WorkerSlotState reads and writes.
	 */
	public static final String SLOTS= "slots";	
	public static final String SLOTS_MAX = "max";	
	public static final String SLOTS_RUNNING = "running";	
	/**
	 * Same value as TYPE, so both constants address one field.
	 */
	public static final String BACKLOG_TYPE = "type";
	
	/**
	 * Path segments joined under /<ringId>; RingBC reads master instances and worker slot data
	 * from these nodes' children.
	 */
	public static final String ZK_MASTER_NODE = "master";	
	public static final String ZK_WORKER_NODE = "worker";
	public static final String ZK_BACKLOG_WRITER = "zk-backlog-writer"; 
	public static final String ZK_MASTER_BACKLOG_READER = "zk-master-backlog-reader";	
	public static final String ZK_WORKER_BACKLOG_READER = "zk-worker-backlog-reader";
	public static final String ZK_WORKER_BACCKLOGS_NODE = "worker-backlogs";
	public static final String ZK_MAIN_BACCKLOGS_NODE = "backlogs";
	public static final String STATEKEEPER_ZK = "zookeeper";
	public static final String ZK_SEQUENTIAL_NUM_SEPARATOR = "@";
	public static final String SIMPLE_LOAD_BALANECR = "simpleloadbalancer";
}
