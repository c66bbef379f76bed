package eu.fenvatia.elo.ix.helperplugins.cache;

/**
 * A named file held in memory, with the time it was last updated (milliseconds since the epoch).
 */
public class FileCacheEntry {
    private String name;
    private byte[] data;
    private long lastModified;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
