package eu.fenvatia.elo.ix.helperplugins;

import de.elo.ix.jscript.DBConnection;

public class MFADeviceDatabase {
	
	private DBConnection conn;
	private String tableName = "zmfadevices";
	
	public MFADeviceDatabase() {
		this(new DBConnection());
	}
		
	public MFADeviceDatabase(DBConnection conn) {
		this.conn = conn;
	}
	
	/**
	 * Looks up the user name registered for the given device id and password
	 * @param deviceId Device ID
	 * @param devicePwd Device PWD
	 * @return ELO user name, null for an unknown device or a wrong password
	 */
	public String verifyDevice(String deviceId, String devicePwd) throws Exception {
		 String ret = null;
		 String sql = "SELECT username, devicepwd FROM " + tableName + " WHERE deviceid = '" + deviceId.replace("'", "''") + "'";
		 Object[][] rows = conn.query(sql);
		 if (rows.length > 0 && devicePwd != null && devicePwd.equals(rows[0][1])) {
			 ret = (String)rows[0][0]; 
		 }
		 return ret;
	}

	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @param tableName the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
