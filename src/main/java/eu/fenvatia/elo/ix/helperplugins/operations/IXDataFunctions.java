/*
 * Runs SQL statements, passed in through the IX server events context, against a named or default
 * database connection. Results come back either as an Any structure or as JSON. Both entry points
 * build an ExecuteSQLParameters object and hand it to one shared path. That path runs the
 * statements one query at a time, collecting each result set as a table of strings, or as a single
 * transactional batch when any statement is not a SELECT.
 */
package eu.fenvatia.elo.ix.helperplugins.operations;

import byps.RemoteException;

import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.jscript.DBConnection;

import eu.fenvatia.elo.ix.helperplugins.structures.ExecuteSQLParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.ExecuteSQLResult;
import eu.fenvatia.elo.ix.helperplugins.structures.ExecuteSQLTable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IXDataFunctions {

	private static Logger log = LoggerFactory.getLogger(IXDataFunctions.class);

	/**
	 * Expects the database resource name first and one SQL statement in each further argument.
	 */
	public static Any RF_SWXTools_OSGI_executeSQL(IXServerEventsContext ec, Any args) throws RemoteException {
		Object[] argArray = (Object[]) AnyToObject.toObject(args);
		String dbResName = (String) argArray[0];

		if (argArray.length < 2) {
			throw new RemoteException("You must at least provide two parameters (dbResName, sql)");
		}

		ExecuteSQLParameters para = new ExecuteSQLParameters();
		para.setDbResName(dbResName);
		for (int i = 1; i < argArray.length; i++) {
			para.getSql().add((String) argArray[i]);
		}
		ExecuteSQLResult res = RF_SWXTools_OSGI_executeSQL_Internal(ec,para);
		// No tables means a batch ran or the first query failed, so only the result code, "OK" or
		// "ERROR: ...", is returned.
		if (res.getTables().size()==0) {
			return AnyToObject.fromObject(res.getResCode());
		} else {
			// each table as the Any form of executeSQL gives it: [headers[], types[], row[]...]
			ArrayList<Object> tables = new ArrayList<Object>();
			for (ExecuteSQLTable table : res.getTables()) {
				ArrayList<Object> arr = new ArrayList<Object>();
				arr.add(table.getHeaders());
				arr.add(table.getTypes());
				arr.addAll(table.getData());
				tables.add(arr);
			}
			return AnyToObject.fromObject(tables);
		}
	}

	
	/**
	 * Does the same work as the Any form, with the parameters and the result exchanged as JSON
	 * text.
	 */
	public static String RF_SWXTools_OSGI_executeSQL_String(IXServerEventsContext ec, String args) throws RemoteException {
		ExecuteSQLParameters para=ExecuteSQLParameters.fromJson(args);
		return RF_SWXTools_OSGI_executeSQL_Internal(ec,para).toJson();
	}
	
	/**
	 * Query mode needs every statement to start with SELECT ignoring case. A single other
	 * statement, or leading whitespace, sends the whole list through the batch path, so ["select a
	 * from t", "UPDATE t SET a=1"] runs as a batch.
	 */
	private static ExecuteSQLResult RF_SWXTools_OSGI_executeSQL_Internal(IXServerEventsContext ec, ExecuteSQLParameters para) throws RemoteException {
		boolean onlySelects = true;
		for (int i = 0; i < para.getSql().size(); i++) {
			if (!(new String(para.getSql().get(i)).toUpperCase().startsWith("SELECT"))) {
				onlySelects = false;
				break;
			}
		}

		try {
			return executeSqlInternal(para.getDbResName(), onlySelects, para.getSql().toArray(new String[0]), 0);
		} catch (SQLException sex) {
			// Only failures from rollback or close reach here, since other errors are turned into
			// a result code.
			throw new RemoteException("Error while executing SQL: " + sex.getMessage());
		}
	}
	
	/**
	 * Starts at index sqlArrayIdx, with null treated as 0; a null or empty resource name opens the
	 * default connection.
	 */
	private static ExecuteSQLResult executeSqlInternal(String dbResName, boolean onlySelects, String[] sqlArray, Integer sqlArrayIdx)
			throws SQLException {
		ExecuteSQLResult ret = new ExecuteSQLResult();
		if (sqlArrayIdx == null)
			sqlArrayIdx = 0;

		DBConnection db = null;
		if (dbResName != null && dbResName.length() > 0) {
			db = new DBConnection(dbResName);
		} else {
			db = new DBConnection();
		}
		if (log.isInfoEnabled()) log.info("Opening connection to the database " + dbResName);
		Connection conn = null;							
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = db.open();

			if (onlySelects) {
				for (int i = sqlArrayIdx; i < sqlArray.length; i++) {
					stmt = null;
					rs = null;

					try {
						// Each query gets its own statement, which is closed in the finally block
						// before the next one opens.
						stmt = conn.createStatement();
						if (log.isInfoEnabled()) log.info("Executing SQL: " + sqlArray[i]);
						rs = stmt.executeQuery(sqlArray[i]);

						ExecuteSQLTable table = new ExecuteSQLTable();
												
						int colCount = rs.getMetaData().getColumnCount();
						for (int idx=1;idx<=colCount;idx++) {
							table.getHeaders().add(rs.getMetaData().getColumnName(idx));
							table.getTypes().add(rs.getMetaData().getColumnTypeName(idx));
						}
						
						// Every value is read with getString, so the table holds text whatever the
						// column type.
						while (rs.next()) {
							ArrayList<String> row = new ArrayList<String>();
							for (int idx=1;idx<=colCount;idx++) {
								row.add(rs.getString(idx));
							}
							table.getData().add(row);
						}
						
						ret.getTables().add(table);

					} finally {
						if (rs != null) {
							rs.close();
						}

						if (stmt != null) {
							stmt.close();
						}
					}
				}
				
			} else {
				// Auto-commit is turned off so the batch commits as one unit and a failure can be
				// rolled back.
				conn.setAutoCommit(false);

				stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				for (int i = sqlArrayIdx; i < sqlArray.length; i++) {
					if (log.isInfoEnabled()) log.info("Executing SQL: " + sqlArray[i]);
					stmt.addBatch(sqlArray[i]);
				}
				stmt.executeBatch();
				conn.commit();
				conn.setAutoCommit(true);

				ret.setResCode("OK");
			}
			return ret;
		} catch (Exception ex) {
			// Errors are logged, any uncommitted changes are rolled back, and the message is
			// returned in the result code instead of thrown. Tables already read stay in the
			// result.
			if (log.isErrorEnabled()) log.error("Error executing SQL: ", ex);

			if (conn != null) {
				conn.rollback();
			}

			ret.setResCode("ERROR: "+ex.getMessage());
			return ret;
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

}
