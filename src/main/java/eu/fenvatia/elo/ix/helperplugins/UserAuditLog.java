/*
 * Writes one row per call into the zauditlog table with the user name, login method, IP address
 * and the database's GETDATE() time, using the DBConnection that the Activator supplies.
 */
package eu.fenvatia.elo.ix.helperplugins;

import de.elo.ix.jscript.DBConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAuditLog{

	private static Logger log = LoggerFactory.getLogger(UserAuditLog.class);
	private Activator activator;

	public UserAuditLog(Activator activator) {
		super();
		this.activator = activator;
	}

	/**
	 * Single quotes in each value are doubled so they stay inside their SQL string literal. Any
	 * exception, including one from a missing connection or a null argument, is logged rather than
	 * rethrown, so callers do not see it despite the throws clause.
	 */
	public void writeLogEntry(String userName, String loginMethod, String ipAddress) throws Exception {
        try {

			DBConnection dbConnection = activator.getDBConnection(null);
			if (dbConnection == null) {
				throw new Exception("Cannot get DB connection");
			}
				
			String sql = "INSERT INTO zauditlog (username,loginmethod,ipaddress,dat) VALUES ('" + userName.replace("'", "''") + "', ";
			sql += "'" + loginMethod.replace("'", "''") + "', ";
			sql += "'" + ipAddress.replace("'", "''") + "', ";
			sql += "GETDATE()" + ")";

			dbConnection.update(sql);
        }
        catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error("Error writing audit log entry: " + ex.getMessage(), ex);
			}
        }
	}
}
