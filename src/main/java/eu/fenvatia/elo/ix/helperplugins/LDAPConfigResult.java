/*
 * Pairs the LDAP settings and the sync settings parsed from the same JSON with a label telling
 * where that JSON came from.
 */
package eu.fenvatia.elo.ix.helperplugins;

import de.elo.ix.client.ldap.LdapConfig;

import eu.fenvatia.net.adsi.ADSISyncConfig;

public class LDAPConfigResult {
	private LdapConfig ldapConfig;
	private ADSISyncConfig syncConfig;
	//Source indicates loading path. Either File or Repository
	private String source;
	public LdapConfig getLdapConfig() {
		return ldapConfig;
	}
	public void setLdapConfig(LdapConfig ldapConfig) {
		this.ldapConfig = ldapConfig;
	}
	public ADSISyncConfig getSyncConfig() {
		return syncConfig;
	}
	public void setSyncConfig(ADSISyncConfig syncConfig) {
		this.syncConfig = syncConfig;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	
}
