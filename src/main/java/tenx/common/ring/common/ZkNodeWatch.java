package tenx.common.ring.common;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;
import tenx.common.zookeeper.GeneralLockGate;

/*
 * a watching children & processing children change events on a zk node
 * extend and override processEvent to add your own
 * event logic
 */
public abstract class ZkNodeWatch implements Watcher 
{
	private final static String className = "ZkNodeWatch";
	
	private final String _appName;
	private Tracer _tBase;

	protected GeneralLockGate  _zookeeper;
	protected String _nodePath;
	protected boolean _watching = false;
	private boolean _unsubscribed = false;

	public ZkNodeWatch(GeneralLockGate zkGate, String nodePath, String appName) 
	{
		Snippets.ThrowIfNull(zkGate, "zkClient cannot be null!");
		_zookeeper = zkGate;
		Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty!");
		_nodePath = nodePath;
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName= appName;
		_tBase = new Tracer(_appName, className);
	}
	
	/**
	 * Leaves _nodePath null, so a subclass must set it before watch() is called.
	 */
	public ZkNodeWatch(GeneralLockGate zkGate, String appName) 
	{
		Snippets.ThrowIfNull(zkGate, "zkClient cannot be null!");
		_zookeeper = zkGate;
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		_appName= appName;
		_tBase = new Tracer(_appName, className);
	}
	
	public synchronized void watch() throws Exception
	{
		final String my_name = "watch";
		if ( !_watching )
		{
			try 
			{
	    		_zookeeper.watchChildren(_nodePath, this);
	    		// Set only after watchChildren succeeds, so a failed registration is tried again
	    		// next time.
	    		_watching = true;
	    		_tBase.debug(my_name, 
	    				"started watching children of node : " 
	    				+ _nodePath);
			}
	    	catch (KeeperException e) 
			{
	        	// Let higher level code decide what to do with
            	// Event.EventType.NodeDeleted
            	throw e;
			}
		}
	}
	
	public synchronized void forget()
	{
		final String my_name = "forget";
		
		// Only makes process and lookForMissedEvents return early; the registered ZooKeeper watch
		// stays in place.
		_unsubscribed = true;
		_tBase.debug(my_name, "Watcher unsubscribed !!!");
	}

	public synchronized void lookForMissedEvents() throws Exception 
	{
		if (_unsubscribed)
			return; 
		
		processEvent();
	}
	
	protected void setWatchIfNotWatching() throws Exception {
		
		if (!_watching) {
	        try {
	        	watch();
	        }
	        catch (KeeperException e) {
	        	// Let higher level code decide what to do with
            	// Event.EventType.NodeDeleted
	            throw e;
	        }
		}
	}
	
	// abstracted process event method 
	protected abstract void processEvent() throws Exception;

	// event we need when node deleted
	protected abstract void nodeDeletedEvent();
	
	@Override
	public synchronized void process(WatchedEvent event) 
	{
		final String my_name = "process";
		
		// ZooKeeper watches fire only once, so any event clears the flag and the next watch()
		// registers again.
		_watching = false;
		
		_tBase.debug(my_name, 
				"WATCHER SUBSCRIPTION : " + _unsubscribed);
		
		if (_unsubscribed) {
			// Ignoring events from this watcher since it is forgotten
			return;
		}
		
		if ((event.getType() == Watcher.Event.EventType.NodeChildrenChanged) || 
			 (event.getType() == Watcher.Event.EventType.NodeDataChanged)) {
			try {
				processEvent();
				// Runs processEvent a second time unless forget() was called in the meantime.
				lookForMissedEvents();
			} 
			catch (KeeperException e) {
				// A missing node is handled as a deletion; other KeeperException codes are logged.
				if (e.code().equals(KeeperException.Code.NONODE)) {
					nodeDeletedEvent();
				}
				else {
					_tBase.error(my_name, e);
				}
			}
			catch (Exception e) {
				_tBase.error(my_name, e);
			}
		} 
		else if (event.getType() == Watcher.Event.EventType.NodeDeleted) {
			nodeDeletedEvent();
		}
	}
	
	// the node name from the path is the last part of the slashes
	public static String getNodeNamefromPath(String nodePath) 
	{
		Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty!");
		// Trailing empty parts are dropped: "/a/b/" gives "b"; "/" gives an empty array and
		// throws.
		String[] splits = nodePath.split("/");
		// count backwards
		return splits[splits.length - 1];
	}
	
	public static String getLastButOneNodeNamefromPath(String nodePath) 
	{
		Snippets.ThrowIfNullOrEmptyString(nodePath, "nodePath cannot be null or empty!");
		// "/a/b" gives "a"; "/a" gives an empty string.
		String[] splits = nodePath.split("/");
		// count backwards
		return splits[splits.length - 2];
	}

}
