/*
 * Plain mutable holder for a mask's name, GUID, number and dataOrg value; it has no logic, so each
 * getter returns what its setter last stored, or null or zero if never set.
 */
package eu.fenvatia.elo.ix.helperplugins;

public class DBMaskInfo
{
	private String maskName;
	private String maskGuid;
	private int dataOrg;
	private int maskNo;
	
	
	public int getMaskNo() {
		return maskNo;
	}

	public void setMaskNo(int maskNo) {
		this.maskNo = maskNo;
	}

	public int getDataOrg() {
		return dataOrg;
	}

	public void setDataOrg(int dataOrg) {
		this.dataOrg = dataOrg;
	}
	
	public String getMaskGuid() {
		return maskGuid;
	}

	public void setMaskGuid(String maskGuid) {
		this.maskGuid = maskGuid;
	}

	public String getMaskName() {
		return maskName;
	}

	public void setMaskName(String maskName) {
		this.maskName = maskName;
	}
}
