/*
 * Publishes ring lifecycle events through a Tracer and reads ring membership and state from
 * ZooKeeper. Each instance method validates its identifiers and fills a BcData record with the
 * host IPv4 address plus fields for that event. It passes the record to bcInfo, bcWarn or bcError,
 * keyed by the backlog, master or worker id. On failure it logs through _t.error under the
 * method's own name and rethrows the same exception. The static readers each open their own
 * GeneralLockGate for the given appName, read nodes under /<ringId>, and close the gate in a
 * finally block, so they share no state with instances.
 */
package tenx.common.ring.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tenx.common.utils.Snippets;
import tenx.common.utils.TenxUtilities;
import tenx.common.utils.logs.BcData;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.GeneralLockGate;

public class RingBC 
{
	/**
	 * Passed to the Tracer as the class name that tags every record this instance emits.
	 */
	private String _className = "RingBC";
	private String _appName;
	private String _component;
	/**
	 * Protected so subclasses can emit through the same tracer; it is built with the constructing
	 * thread's id, not the id of whichever thread later calls the event methods.
	 */
	protected Tracer _t;
	/**
	 * Resolved once in the constructor and stamped as the host field on every event, so an address
	 * change after construction is not reflected.
	 */
	private String _ip;
	
	/**
	 * component is attached to every event as its component, and appName serves as both the
	 * tracer's app name and each BcData's app name.
	 */
	public RingBC(String component, String appName) throws Exception
	{
		Snippets.ThrowIfNullOrEmptyString(component, "component cannot be null or empty !");	
		_component = component;
		
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !");	
		_appName = appName;
		
		_t = new Tracer(_appName, _className, String.valueOf(Thread.currentThread().getId()));	
		_ip = TenxUtilities.getIPv4Address();
	}
	
	/**
	 * Records a newly added backlog at info level with its job data; backlogId is both the trace
	 * key and the instanceId field.
	 */
	public void addBacklog(String backlogId, String jobdata) throws Exception
	{
		String my_name = "addBacklog";
		try 
		{
			String bcType = "backlog_added";
			Snippets.ThrowIfNullOrEmptyString(backlogId, "backlogId cannot be null or mepty !");
			Snippets.ThrowIfNullOrEmptyString(bcType, "bcType cannot be null or mepty !");
			Snippets.ThrowIfNullOrEmptyString(jobdata, "jobdata cannot be null or mepty !");
			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("jobData", jobdata);
			d.putString("instanceId", backlogId);
			_t.bcInfo(backlogId, _component, bcType, d);		
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	/**
	 * Same record shape as addBacklog, but sent at warning level as backlog_recovered, which keeps
	 * recovered backlogs apart from fresh ones in the trace.
	 */
	public void recoverBacklog(String backlogId, String jobdata) throws Exception
	{
		String my_name = "recoverBacklog";
		try 
		{
			String bcType = "backlog_recovered";
			Snippets.ThrowIfNullOrEmptyString(backlogId, "backlogId cannot be null or mepty !");
			Snippets.ThrowIfNullOrEmptyString(bcType, "bcType cannot be null or mepty !");
			Snippets.ThrowIfNullOrEmptyString(jobdata, "jobdata cannot be null or mepty !");
			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("jobData", jobdata);
			d.putString("instanceId", backlogId);
			_t.bcWarn(backlogId, _component, bcType, d);		
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	public void backlogAssigned(String backlogId, String worker) throws Exception
	{
		String my_name = "backlogAssigned";
		try 
		{
			String bcType = "backlog_assigned";
			Snippets.ThrowIfNullOrEmptyString(backlogId, "backlogId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(worker, "worker cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("worker", worker);
			d.putString("instanceId", backlogId);			
			_t.bcInfo(backlogId, _component, bcType, d);
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	/**
	 * Error-level failure record whose exception field holds the full stack trace text from
	 * ExceptionUtils rather than only the message.
	 */
	public void backlogFailed(String backlogId, String worker, Exception  ex) throws Exception
	{
		String my_name = "backlogFailed";
		try 
		{
			String bcType = "backlog_failed";
			Snippets.ThrowIfNullOrEmptyString(backlogId, "backlogId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(worker, "worker cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("exception", ExceptionUtils.getStackTrace(ex));
			d.putString("worker", worker);
			d.putString("instanceId", backlogId);	
			_t.bcError(backlogId, _component, bcType, d);
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	/**
	 * For callers holding only an error message; the text goes into the same exception field
	 * unchanged, and error itself is not validated.
	 */
	public void backlogFailed(String backlogId, String worker, String  error) throws Exception
	{
		String my_name = "backlogFailed";
		try 
		{
			String bcType = "backlog_failed";
			Snippets.ThrowIfNullOrEmptyString(backlogId, "backlogId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(worker, "worker cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("exception", error);
			d.putString("worker", worker);
			d.putString("instanceId", backlogId);	
			_t.bcError(backlogId, _component, bcType, d);
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	/**
	 * Adds the worker thread id as a long field alongside worker and instanceId.
	 */
	public void backlogRunning(String backlogId, String worker, long workerThread) throws Exception
	{
		String my_name = "backlogRunning";
		try 
		{
			String bcType = "backlog_running";
			Snippets.ThrowIfNullOrEmptyString(backlogId, "backlogId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(worker, "worker cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("worker", worker);
			d.putString("instanceId", backlogId);
			d.putLong("wokrerThreadId", workerThread);
			_t.bcInfo(backlogId, _component, bcType, d);
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	/**
	 * Reported at error level, naming the master rather than a worker.
	 */
	public void backlogCanNotRun(String backlogId, String master) throws Exception
	{
		String my_name = "BacklogCanNotRun";
		try 
		{
			String bcType = "backlog_can_not_run";
			Snippets.ThrowIfNullOrEmptyString(backlogId, "backlogId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(master, "master cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("master", master);
			d.putString("instanceId", backlogId);
			_t.bcError(backlogId, _component, bcType, d);
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	public void backlogRemoved(String backlogId, String master) throws Exception
	{
		String my_name = "backlogRemoved";
		try 
		{
			String bcType = "backlog_removed";
			Snippets.ThrowIfNullOrEmptyString(backlogId, "backlogId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(master, "master cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("master", master);
			d.putString("instanceId", backlogId);
			_t.bcInfo(backlogId, _component, bcType, d);
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	/**
	 * Warning-level record naming the master involved in the reassignment.
	 */
	public void reassign(String backlogId, String master) throws Exception
	{
		String my_name = "Reassign";
		try 
		{
			String bcType = "backlog_reassign";
			Snippets.ThrowIfNullOrEmptyString(backlogId, "backlogId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(master, "master cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("master", master);
			d.putString("instanceId", backlogId);
			_t.bcWarn(backlogId, _component, bcType, d);
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	public void backlogAcquired(String backlogId, String worker) throws Exception
	{
		String my_name = "BacklogAcquired";
		try 
		{
			String bcType = "backlog_acquired";
			Snippets.ThrowIfNullOrEmptyString(backlogId, "backlogId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(worker, "worker cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("worker", worker);
			d.putString("instanceId", backlogId);
			_t.bcInfo(backlogId, _component, bcType, d);
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	public void backlogCompleted(String backlogId, String worker) throws Exception
	{
		String my_name = "backlogCompleted";
		try 
		{
			String bcType = "backlog_completed";
			Snippets.ThrowIfNullOrEmptyString(backlogId, "backlogId cannot be null or empty !");
			Snippets.ThrowIfNullOrEmptyString(worker, "worker cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host", _ip);
			d.putString("worker", worker);
			d.putString("instanceId", backlogId);
			_t.bcInfo(backlogId, _component, bcType, d);
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	/**
	 * Master events are keyed by masterId instead of a backlog id and also carry appName in the
	 * payload.
	 */
	public void masterJoined(String masterId) throws Exception 
	{
		String my_name = "masterJoined";
		try 
		{
			String bcType = "master_joined";
			Snippets.ThrowIfNullOrEmptyString(masterId, "masterId cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host",  _ip);
			d.putString("master", masterId);
			d.putString("appName",  _appName);
			_t.bcInfo(masterId, _component, bcType, d);		
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	/**
	 * Has no throws clause, so the rethrow below compiles only because nothing in the body throws
	 * a checked exception; only unchecked exceptions can escape.
	 */
	public void masterDown(String masterId, Throwable ex)
	{
		String my_name = "masterDown";
		try 
		{
			String bcType = "master_down";
			Snippets.ThrowIfNullOrEmptyString(masterId, "masterId cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host",  _ip);
			d.putString("master", masterId);
			d.putString("appName",  _appName);
			
			// A null ex leaves out the exception field. An Exception gets its full stack trace.
			// Any other Throwable, such as an Error, is recorded only by its toString text.
			if (!Snippets.IsNull(ex))
			{
				if (ex instanceof Exception)
				{
					d.putString("exception", ExceptionUtils.getStackTrace(ex));
				}
				else
				{
					d.putString("exception", ex.toString());
				}
			}
			
			_t.bcError(masterId, _component, bcType, d);		
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	public void masterPaused(String masterId)
	{
		String my_name = "masterPaused";
		try 
		{
			String bcType = "master_paused";
			Snippets.ThrowIfNullOrEmptyString(masterId, "masterId cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host",  _ip);
			d.putString("master", masterId);
			d.putString("appName",  _appName);			
			_t.bcInfo(masterId, _component, bcType, d);		
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	public void masterResumed(String masterId)
	{
		String my_name = "masterResumed";
		try 
		{
			String bcType = "master_resumed";
			Snippets.ThrowIfNullOrEmptyString(masterId, "masterId cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host",  _ip);
			d.putString("master", masterId);
			d.putString("appName",  _appName);			
			_t.bcInfo(masterId, _component, bcType, d);		
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	/**
	 * Mirrors masterDown for workers, with the same three-way handling of ex and the same
	 * unchecked-only rethrow.
	 */
	public void workerDown(String workerId, Throwable ex)
	{
		String my_name = "workerDown";
		try 
		{
			String bcType = "worker_down";
			Snippets.ThrowIfNullOrEmptyString(workerId, "workerId cannot be null or empty !");
			BcData d = new BcData(_appName);
			d.putString("host",  _ip);
			d.putString("worker", workerId);
			d.putString("appName",  _appName);
			
			if (!Snippets.IsNull(ex))
			{
				if (ex instanceof Exception)
				{
					d.putString("exception", ExceptionUtils.getStackTrace(ex));
				}
				else
				{
					d.putString("exception", ex.toString());
				}
			}
			
			_t.bcError(workerId, _component, bcType, d);		
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	/**
	 * Records the worker's thread count as an integer field; a failure reaches _t.error from both
	 * the inner and the outer catch before it propagates.
	 */
	public void workerJoined(String workerId, int workerThreadCount) throws Exception 
	{
		String my_name = "workerJoined";
		try 
		{
			try 
			{
				String bcType = "worker_joined";
				Snippets.ThrowIfNullOrEmptyString(workerId, "masterId cannot be null or empty !");
				BcData d = new BcData(_appName);
				d.putString("host",  _ip);
				d.putString("worker", workerId);
				d.putInteger("workerThreads", workerThreadCount);
				d.putString("appName",  _appName);
				_t.bcInfo(workerId, _component, bcType, d);
				
			} 
			catch (Exception e) 
			{
				_t.error(my_name, e);
				throw e;
			}	
		} 
		catch (Exception e) 
		{
			_t.error(my_name, e);
			throw e;
		}	
	}
	
	
	/**
	 * Lists the children of /<ringId>/master and sorts them in ascending order of the number after
	 * the last underscore, e.g. m_0000000003 before m_0000000010, so the lowest sequence comes
	 * first. A child whose suffix is not an integer makes the sort throw NumberFormatException.
	 */
	public static List<String> getAllMasterInstances(String ringId, String appName) throws Exception
	{
		
		GeneralLockGate zk = null;
		try 
		{
			Snippets.ThrowIfNullOrEmptyString(ringId, "ringId canot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(appName, "appName canot be null or empty!");
			String masterNode = "/" + ringId + "/" + RingConstants.ZK_MASTER_NODE;
			zk = new GeneralLockGate(appName);
			List<String> children = zk.getChildren(masterNode);
			Collections.sort(children,  RingUtils.MASTER_SEQUENTIAL_NODE_COMPARATOR);
			return children;
			
		} 
		finally 
		{
			// zk is still null if validation or the GeneralLockGate constructor fails, so close is
			// called only on a gate that was actually opened.
			if (zk != null)
			{
				zk.close();
			}
		}	
	}
	
	/**
	 * Builds one WorkerSlotState per child of /<ringId>/worker, named after the child node and
	 * parsed from that node's JSON. A node without a slots object makes the whole call throw
	 * IllegalStateException. No children yields an empty list.
	 */
	public static List<WorkerSlotState> getWorkers(String ringId, String appName) throws Exception
	{
		GeneralLockGate zk = null;
		List<WorkerSlotState> workers = new ArrayList<WorkerSlotState>();	
		
		try 
		{
			Snippets.ThrowIfNullOrEmptyString(ringId, "ringId canot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(appName, "appName canot be null or empty!");
			
			String workerNode = "/" + ringId + "/" + RingConstants.ZK_WORKER_NODE;
			zk = new GeneralLockGate(appName);
			List<String> children = zk.getChildren(workerNode);
			
			if (children.size() > 0)
			{
				for (String c : children)
				{
					String node = workerNode + "/" + c;
					String data = zk.readEphemeralNode(node);
					
					ObjectMapper mapper = new ObjectMapper();
					// Parsing here and reserialising with toString rejects malformed JSON early
					// and hands WorkerSlotState normalised text, which it parses again.
					JsonNode root = mapper.readTree(data);
					
					WorkerSlotState wss = new WorkerSlotState(c, root.toString());
					workers.add(wss);
				}
			}
			
			return workers;
			
		} 
		finally 
		{
			if (zk != null)
			{
				zk.close();
			}
		}	
	}
	
	/**
	 * Returns shutdown, pause or running depending on which command nodes sit under /<ringId>;
	 * shutdown is checked first, so it wins when both nodes exist.
	 */
	public static String getRingState(String ringId, String appName) throws Exception
	{
		GeneralLockGate zk = null;
		try 
		{
			Snippets.ThrowIfNullOrEmptyString(ringId, "ringId canot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(appName, "appName canot be null or empty!");
			zk = new GeneralLockGate(appName);
			// The shutdown and pause command nodes are created directly under /<ringId>.
			List<String> children = zk.getChildren("/" + ringId);
			
			if (children.contains(RingEvent.SYS_SHUTDOWN.toString()))
			{
				return RingEvent.SYS_SHUTDOWN.toString();				
			}
			else if (children.contains(RingEvent.SYS_PAUSE.toString()))
			{
				return RingEvent.SYS_PAUSE.toString();
			}
			else
			{
				// A plain literal rather than a RingEvent name, returned when neither command node
				// exists.
				return "running";
			}
		} 
		finally 
		{
			if (zk != null)
			{
				zk.close();
			}
		}	
	}
}
