/*
 * Mutable holder for the auto-set-rights options that AutoSetRightsEventImpl reads on each event.
 * The defaults are disabled, admin connection on, folders only, children untouched, and an empty
 * mask map, under which every mask qualifies.
 */
package eu.fenvatia.elo.ix.helperplugins.autosetrights;

import java.util.HashMap;

public class AutoSetRightsSettings {

	private boolean enabled = false;
	private boolean useAdminConnection = true;
	private boolean applyForFolders = true;
	private boolean applyForDocuments = false;
	private boolean applyForChildren = false;
	/**
	 * Keys are mask ids or mask names. A matching key with value "+" includes the sord and one
	 * with "-" excludes it. The first match decides.
	 */
	private HashMap<String, String> applyForMasks = new HashMap<String, String>();
	
	public boolean isApplyForChildren() {
		return applyForChildren;
	}
	public void setApplyForChildren(boolean applyForChildren) {
		this.applyForChildren = applyForChildren;
	}
	public boolean isApplyForDocuments() {
		return applyForDocuments;
	}
	public void setApplyForDocuments(boolean applyForDocuments) {
		this.applyForDocuments = applyForDocuments;
	}
	public boolean isApplyForFolders() {
		return applyForFolders;
	}
	public void setApplyForFolders(boolean applyForFolders) {
		this.applyForFolders = applyForFolders;
	}
	public boolean isUseAdminConnection() {
		return useAdminConnection;
	}
	public void setUseAdminConnection(boolean useAdminConnection) {
		this.useAdminConnection = useAdminConnection;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public HashMap<String, String> getApplyForMasks() {
		return applyForMasks;
	}
	public void setApplyForMasks(HashMap<String, String> applyForMasks) {
		this.applyForMasks = applyForMasks;
	}
	
}
