/*
 * Keeps named byte arrays in a list guarded by a single lock object, with lookup by name ignoring
 * case. updateEntry inserts or overwrites an entry and stamps it with the current time. getEntries
 * returns a copy, so callers can iterate without holding the lock.
 */
package eu.fenvatia.elo.ix.helperplugins.cache;

import java.util.ArrayList;

public class FileCache {

	private Object syncObject = new Object();
	private ArrayList<FileCacheEntry> entries = new ArrayList<FileCacheEntry>();
	
	public ArrayList<FileCacheEntry> getEntries() {
		synchronized(syncObject) {
			return new ArrayList<FileCacheEntry>(entries);
		}
	}
	public void setEntries(ArrayList<FileCacheEntry> entries) {
		this.entries = entries;
	}
	
	public FileCacheEntry getEntry(String name) {
		FileCacheEntry entry = null;
		synchronized(syncObject) {
			for (FileCacheEntry e : this.entries) {
				// This is a linear scan: the first name that matches ignoring case wins, and null
				// means no match.
				if (name.equalsIgnoreCase(e.getName())) {
					entry = e;
					break;
				}
			}
		}

		return entry;
	}
	
	public boolean hasEntry(String name) {
		FileCacheEntry entry = getEntry(name);
		if (entry != null) {
			return true;
		}
		return false;
	}
	
	public void updateEntry(String name, byte[] data) {
		synchronized(syncObject) {
			// Calling getEntry while already holding syncObject works because Java monitors are
			// reentrant. Lookup and insert happen as one step, so two updateEntry calls cannot
			// both add the same name.
			FileCacheEntry entry = getEntry(name);
			
			if (entry == null) {
				entry = new FileCacheEntry();
				entries.add(entry);
			}
			
			// The name is rewritten even on an existing entry, so the stored casing follows the
			// latest caller.
			entry.setName(name);
			entry.setData(data);
			entry.setLastModified(System.currentTimeMillis());
		}
	}
	
}
