package eu.fenvatia.elo.ix.helperplugins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows the creation of locks
 *
 */
public class LockManager extends Thread {
	private static Logger log = LoggerFactory.getLogger(LockManager.class);
	
	private Object syncObject = new Object();
	private Object shutdownObject = new Object();
	private HashMap<String, Lock> locks = new HashMap<String, Lock>();
	private boolean shutdown = false;
	private int lockTimeout = 60;
	
	/**
	 * Creates a new lock manager with 60 secs timeout
	 */
	public LockManager() {
		this(60);
	}
	
	/**
	 * Creates a new lock manager
	 * @param lockTimeout lock timeout in seconds
	 */
	public LockManager(int lockTimeout) {
		this.lockTimeout = lockTimeout;
	}
	
	/**
	 * Creates (or restore) a new lock for this object
	 * @param key lock key
	 * @param userName lock creator name
	 * @return
	 */
	public Lock acquireLock(String key, String userName) throws LockException {
		Lock ret = null;
		synchronized (syncObject) {
			for (Map.Entry<String, Lock> entry : locks.entrySet()) {
				//Check lock
				if (entry.getValue().getKey().equals(key)) {
					Lock lock = entry.getValue();
					if (!lock.getUserName().equalsIgnoreCase(userName)) {
						throw new LockException("Lock " + key + " is already acquired by user " + lock.getUserName());
					}
					ret = lock;
					ret.setLastHearbeat(System.currentTimeMillis());
					break;
				}
			}
			if (ret == null) {
				ret = new Lock();
				ret.setUserName(userName);
				ret.setLastHearbeat(System.currentTimeMillis());
				ret.setKey(key);
				locks.put(key, ret);
			}
		}
		return ret;
	}
	
	/**
	 * Releases the given lock
	 * @param lockID
	 * @throws LockException
	 */
	public void releaseLock(String lockID) throws LockException {
		synchronized (syncObject) {
			if (locks.containsKey(lockID)) {
				locks.remove(lockID);
			} else {
				throw new LockException("Lock " + lockID + " is invalid");
			}
		}
	}
	
	@Override
	public void run() {
		while (!shutdown) {
			//Process locks
			synchronized (syncObject) {
				ArrayList<String> keysToRemove = new ArrayList<String>();
				//Check every lock
				for (Map.Entry<String, Lock> entry : locks.entrySet()) {
					long notUsedTime = System.currentTimeMillis() - entry.getValue().getLastHearbeat();
					if (notUsedTime > (lockTimeout * 1000)) {
						keysToRemove.add(entry.getKey());
					}
				}
				
				//Expire locks
				for (String key : keysToRemove) {
					if (log.isInfoEnabled()) log.info("Auto removing lock " + key + " because of inactivity");
					if (locks.containsKey(key)) locks.remove(key);
				}
			}
			
			//Wait 10 secs max
			synchronized (shutdownObject) {
				try {
					shutdownObject.wait(10000);
				} catch (InterruptedException e) {}
			}
		}
	}
	
	/**
	 * Shuts the lock manager down
	 */
	public void shutdown() {
		synchronized (shutdownObject) {
			this.shutdown = true;
			shutdownObject.notify();
		}
	}
}
