/*
 * One group a user belongs to: its common name, distinguished name and account name. Each field
 * starts as an empty string, so the getters return "" rather than null until set.
 */
package eu.fenvatia.net.adsi;

public class ADSIGroupMembership {

	private String m_commonName= "";
	private String m_distinguishedName= "";
	private String samAccountName = "";

	public String getCommonName() {
		return m_commonName;
	}

	public String getDistinguishedName() {
		return m_distinguishedName;
	}
	
	public void setDistinguishedName(String dn) {
		m_distinguishedName = dn;
	}

	public void setCommonName(String commonName) {
		m_commonName = commonName;
	}
	
	public String getSAMAccountName() {
		return samAccountName;
	}
	
	public void setSAMAccountName(String samAccountName) {
		this.samAccountName = samAccountName;
	}

}
