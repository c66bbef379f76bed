package eu.fenvatia.elo.ix.helperplugins;

/**
 * A named lock held by a user. LockManager keeps its locks under their key, so the key is also
 * the lock's id: the id handed to a client releases the lock.
 */
public class Lock {
    private String key;
    private String userName;
    /**
     * Time of the last acquire, in milliseconds since the epoch; a lock expires after the
     * manager's timeout without one.
     */
    private long lastHearbeat;

    public String getId() {
        return key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getLastHearbeat() {
        return lastHearbeat;
    }

    public void setLastHearbeat(long lastHearbeat) {
        this.lastHearbeat = lastHearbeat;
    }
}
