/*
 * Describes one LDAP server by its URL together with a priority, the duration of the last login in
 * milliseconds and a changed-members count. It is a plain holder with no logic, and every number
 * defaults to 0.
 */
package eu.fenvatia.net.adsi;

public class ADSIServer {

	private String ldapUrl;
	private double priority;
	private int lastLoginDurationMillis;
	private int changedMembers;

	public String getLdapUrl() {
		return ldapUrl;
	}

	public void setLdapUrl(String ldapUrl) {
		this.ldapUrl = ldapUrl;
	}

	public double getPriority() {
		return priority;
	}

	public void setPriority(double priority) {
		this.priority = priority;
	}

	public int getLastLoginDurationMillis() {
		return lastLoginDurationMillis;
	}

	public void setLastLoginDurationMillis(int lastLoginDurationMillis) {
		this.lastLoginDurationMillis = lastLoginDurationMillis;
	}

	public int getChangedMembers() {
		return changedMembers;
	}

	public void setChangedMembers(int changedMembers) {
		this.changedMembers = changedMembers;
	}


}
