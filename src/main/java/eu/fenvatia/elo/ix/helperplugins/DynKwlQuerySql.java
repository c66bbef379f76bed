/*
 * Serves a dynamic keyword list. It picks a settings entry for the sord's mask and key value,
 * builds or takes SQL, and exposes the query's rows through the DynamicKeywordEvents callbacks.
 * open picks the first matching entry, fills {FIELD} placeholders in table names and SQL from the
 * sord's index fields, joins the per-table queries with UNION and runs the result on a scrollable
 * statement. hasMoreRows, getNextRow, getHeader, getKeyNames and getColumnProperties then read the
 * shared resultset, metadata, targetSettings and keyNames fields, so they give useful data only
 * after open. Errors in open are reported through message rather than thrown, and close releases
 * the resultset, the statement and, when open created it, the connection.
 */
package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.plugin.DynamicKeywordEvents;
import de.elo.ix.jscript.DBConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynKwlQuerySql implements DynamicKeywordEvents {

	/**
	 * Set only when the final union query runs without error, and read by hasMoreRows, getNextRow
	 * and getHeader.
	 */
	private ResultSet resultset;
	private Connection connection;
	private Statement stmt;
	private boolean firstRow;
	private int emptyResultLinesIndex = 0;
	/**
	 * The first settings entry whose mask and key pattern match the sord. It is reset to null on
	 * each open and stays null when nothing matches.
	 */
	private DynKwlSqlQuerySettingsJS targetSettings;
	private ResultSetMetaData metadata;
	private String message;
	/**
	 * Order matters here, because the first matching entry wins.
	 */
	private DynKwlSqlQuerySettingsJS[] settings;
	private DBConnection database;
	/**
	 * True only after open has opened its own connection from a DBConnection. close closes the
	 * connection only in that case.
	 */
	private boolean ownsConnection = false;
	/**
	 * Filled on the first open that walks the columns map, from that map's keys. Later opens on
	 * the same instance do not add to it again, because they only add when it is empty.
	 */
	private ArrayList<String> keyNames = new ArrayList<String>();
	private Activator act;
	/**
	 * Set only after executeQuery succeeds.
	 */
	private String lastSql = null;
	
	private static Logger log = LoggerFactory.getLogger(DynKwlQuerySql.class);
	
	/**
	 * Without a connection, open obtains one from a JDBC resource.
	 */
	public DynKwlQuerySql(DynKwlSqlQuerySettingsJS[] settings){
		this(settings, (Connection)null);
	}
	
	/**
	 * Same as the one-argument constructor, and also keeps the given Activator in act.
	 */
	public DynKwlQuerySql(DynKwlSqlQuerySettingsJS[] settings, Activator act){
		this(settings, (Connection)null);
		this.act = act;
	}
	
	public DynKwlQuerySql(DynKwlSqlQuerySettingsJS[] settings, Connection connection){
		this.settings = settings;
		this.connection = connection;
	}
	
	/**
	 * open uses this connection whenever it is non-null and opens none of its own.
	 */
	public void setConnection(Connection connection){
		this.connection = connection;
	}

	/**
	 * Wraps openInternal so that no failure reaches the caller. The exception is logged and its
	 * text is put in message, which getMessage returns.
	 */
	public void open(IXServerEventsContext ec, Sord sord, String key)
			throws RemoteException {
		try {
			openInternal(ec, sord, key);
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error("Error opening dynamic keyword list: "
						+ sord.getMaskName() + ", ", ex);
			}
			message = "Fehler: " + ex.getMessage();
		}
	}

	/**
	 * Quotes an identifier in square brackets, so Orders becomes [Orders]. It is also used for the
	 * ORDER BY column names.
	 */
	private String escapeTableName(String tableName) {
		return "[" + tableName + "]";
	}

	private void openInternal(IXServerEventsContext ec, Sord sord,
			String key) throws Exception {
		if (log.isInfoEnabled()) {
			log.info("SqlQueryKwl::open() entering. MaskName := "
					+ sord.getMaskName() + ", Key := " + key);
		}

		targetSettings = null;

		// The first data value of the index field named key, matched case-insensitively. It stays
		// "" when the field is absent or has no data, and it is the value tested against each
		// keyRegEx.
		String keyValue = "";
		for (int i = 0; i < sord.getObjKeys().length; i++) {
			ObjKey objKey = sord.getObjKeys()[i];
			if (objKey.getName().equalsIgnoreCase(key)
					&& objKey.getData() != null && objKey.getData().length > 0) {
				keyValue = objKey.getData()[0];
				break;
			}
		}

		if (log.isInfoEnabled()) {
			log.info("Key-Value: " + keyValue);
		}

		
		ArrayList<String> orderBy = new ArrayList<String>();
		ArrayList<String> groupBy = new ArrayList<String>();
		
		// Aufsplitten nach regulären Ausdrücken
		for (int i = 0; i < settings.length; i++) {
			// A null mask name matches any mask, and a null keyRegEx matches any value.
			// Pattern.matches needs the whole value to match, so "\\d+" accepts "123" but not
			// "A123".
			DynKwlSqlQuerySettingsJS s = settings[i];

			String keyRegEx = s.getKeyRegEx();
			String settingMaskName = s.getMaskName();

			boolean isMaskMatch = (settingMaskName == null)
					|| sord.getMaskName().equalsIgnoreCase(settingMaskName);

			boolean isRegExMatch = keyRegEx == null
					|| Pattern.matches(keyRegEx, keyValue);

			if (isMaskMatch && isRegExMatch) {
				targetSettings = s;
				orderBy = targetSettings.getOrderBy();
				groupBy = targetSettings.getGroupBy();
				// OrderBy- und GroupBy-Spalten in eckige Klammern setzen
				for (int x = 0; x < orderBy.size(); x++) {
					orderBy.set(x, escapeTableName(orderBy.get(x)));
				}
				for (int x = 0; x < groupBy.size(); x++) {
					groupBy.set(x, "[" + groupBy.get(x) + "]");
				}
				break;
			}
		}

		log.info("Settings count: " + settings.length);

		// With no matching entry the user sees this message, and no connection is opened and no
		// query runs.
		if (targetSettings == null) {
			message = "No target settings for the mask "
					+ sord.getMaskName() + ", KV:=" + keyValue;
			return;
		}

		// A connection is opened only when none was supplied. A non-empty dbResName selects that
		// JDBC resource; otherwise the default one is used.
		if (connection == null) {
			if (targetSettings.getDbResName() != null
					&& targetSettings.getDbResName().length() > 0) {
				if (log.isInfoEnabled()) {
					log.info("Using JDBC resource "
							+ targetSettings.getDbResName());
				}
				database = new DBConnection(targetSettings.getDbResName());
			} else {
				if (log.isInfoEnabled()) {
					log.info("Using default JDBC resource");
				}
				database = new DBConnection();
			}

			connection = database.open();
			// Marks the connection as opened here, so close will close it.
			ownsConnection = true;
		}

		final ObjKey[] objKeys = sord.getObjKeys();

		final ArrayList<String> missingTableFields = new ArrayList<String>();
		final ArrayList<String> sqlArray = new ArrayList<String>();
		final ArrayList<String> tableNameArray = targetSettings.getTableName();
		Boolean emptyFieldCheck = targetSettings.getEmptyFieldCheck();
		CallbackMatcher.Callback callback;
		// Matches placeholders such as {CUST_NO}. Group 1 is the field name, which is looked up
		// case-insensitively among the sord's index fields.
		final String regexFieldMatcher = "\\{([a-zA-Z0-9\\_]+)\\}";

		// EmptyFieldCheck ist standardmäßig aktiv (Prüfen ob einzelne Felder
		// gesetzt sind oder nicht)
		if (emptyFieldCheck == null) {
			// A missing setting means the check is on.
			emptyFieldCheck = true;
		}

		if (log.isInfoEnabled()) {
			log.info("EmptyFieldCheck := " + emptyFieldCheck);
		}

		// Schleife über jeden einzelnen Eintrag im TableNames Array
		for (int index = 0; index < tableNameArray.size(); index++) {
			// Each tableName entry contributes at most one SELECT to sqlArray, and the last pass
			// unions them all.
			String tableName = tableNameArray.get(index);
			String sql = null;

			// Wenn die Tabellen-Namen Variabeln enthält, diese via Callback
			// matchen und ggf. in der Liste der fehlenden Tabellenfelder
			// vermerken
			if (tableName != null && tableName.contains("{")) {
				if (log.isInfoEnabled()) {
					log.info("Parsing table name");
				}
				// Replaces a placeholder with the first value of the matching index field and
				// doubles "]" so the value stays inside a bracket-quoted name: "a]b" becomes
				// "a]]b". Fields that are missing or empty are recorded in missingTableFields.
				callback = new CallbackMatcher.Callback() {
					public String matchFound(MatchResult match) {
						String ret = null;
						String field = match.group(1);
						for (int i = 0; i < objKeys.length; i++) {
							ObjKey objKey = objKeys[i];
							if (objKey.getName().equalsIgnoreCase(field)
									&& objKey.getData() != null
									&& objKey.getData().length > 0) {
								ret = objKey.getData()[0];
								break;
							}
						}
						if (ret == null) {
							missingTableFields.add(field);
							return null;
						}
						return ret.replace("]", "]]");
					}
				};
				tableName = CallbackMatcher.replace(regexFieldMatcher,
						tableName, callback);
			}

			// Tabellen-Name in Log schreiben
			if (log.isInfoEnabled()) {
				log.info("Table-Name: " + tableName);
			}

			// Wenn uns kein fehlendes Feld aufgetaucht ist...
			if (missingTableFields.size() <= 0) {
				// missingTableFields is never cleared. Once one table name lacks a field, this
				// table and every later one skip building SQL.
				ArrayList<String> columnNames = new ArrayList<String>();
				// Taken before the loop, so keyNames is filled only on a pass that starts with it
				// empty.
				boolean isKeyNamesEmpty = keyNames.isEmpty();

				// Schleife über jede einzelne Spalte
				for (Map.Entry<String, String> entry : targetSettings
						.getColumns().entrySet()) {
					String keyName = entry.getKey();
					String columnName = entry.getValue();

					if (targetSettings.getSubSelects() != null
							&& targetSettings.getSubSelects().containsKey(
									columnName)) {
						// Sub-Select mit Spalten Name in eckigen Klammern als Alias
						columnNames.add("("
								+ targetSettings.getSubSelects().get(columnName)
								+ ") As [" + columnName + "]");
					} else {
						// Spalten Name in eckige Klammern setzen
						columnNames.add("[" + columnName + "]");
					}

					if (isKeyNamesEmpty) {
						keyNames.add(keyName);
					}
				}

				// A function value is evaluated through getSqlStringCall, and any other value is
				// cast to String. Undefined or null means the SELECT is built from the columns
				// instead.
				ScriptObjectMirrorStub sqlString = targetSettings.getSqlString();

				// Wenn eine SQL Anweisung hinterlegt
				if (!sqlString.isUndefined() && !sqlString.isNull()) {
					if (log.isInfoEnabled()) {
						log.info("Using SQL String from settings");
					}

					if (sqlString.isFunction()) {
						if (log.isInfoEnabled()) {
							log.info("Evaluating SQL String through function");
						}
						sql = targetSettings.getSqlStringCall(ec, sord, key,
								targetSettings);
					} else {
						sql = (String) sqlString.getValue();
					}
					final ArrayList<String> missingSqlFields = new ArrayList<String>();

					// Wenn es noch weitere Variablen gibt, diese mit den
					// Objektschlüsseln des Sords befüllen
					if (sql.contains("{")) {
						// Placeholder values have single quotes doubled for use inside string
						// literals: O'Neil becomes O''Neil.
						callback = new CallbackMatcher.Callback() {
							public String matchFound(MatchResult match) {
								String ret = null;
								String field = match.group(1);
								for (int i = 0; i < objKeys.length; i++) {
									ObjKey objKey = objKeys[i];
									if (objKey.getName().equalsIgnoreCase(field)
											&& objKey.getData() != null
											&& objKey.getData().length > 0) {
										ret = objKey.getData()[0];
										break;
									}
								}
								if (ret == null) {
									missingSqlFields.add(field);
									return null;
								}
								return ret.replace("'", "''");
							}
						};
						sql = CallbackMatcher.replace(regexFieldMatcher, sql,
								callback);

						// With emptyFieldCheck off, missing fields produce no message. Either way
						// the SQL is still added to sqlArray.
						if (missingSqlFields.size() > 0 && emptyFieldCheck) {
							if (log.isWarnEnabled()) {
								log.warn("Missing the following fields for building SQL "
										+ Tools.join(missingSqlFields
												.toArray(new String[0]), ", "));
							}
							message = "Folgende Felder sind nicht ausgef\u00fcllt: "
									+ Tools.join(missingSqlFields
											.toArray(new String[0]), ", ");
						}
					}

					if (log.isInfoEnabled()) {
						log.info("SQL: " + sql);
					}

					sqlArray.add(sql);
				} else {
					if (log.isInfoEnabled()) {
						log.info("Building SQL String");
					}
					// Building the SQL String programmatically
					sql = "SELECT TOP 300 "
							+ Tools.join(columnNames.toArray(new String[0]), ", ")
							+ " FROM " + escapeTableName(tableName);
					ArrayList<String> crit = targetSettings.getCriteria() != null ? targetSettings
							.getCriteria() : new ArrayList<String>();
					if (targetSettings.getFilterKeys() != null
							&& objKeys != null) {
						log.info("Building filter criteria ...");
						ArrayList<String> filterCrit = new ArrayList<String>();
						for (Map.Entry<String, String> entry : targetSettings
								.getFilterKeys().entrySet()) {
							// A key of the form "GROUP|SOURCE" reads the sord field GROUP and
							// filters the column that columns maps SOURCE to. Without "|" both
							// names are the same key.
							String filterKeyGroupTerm = entry.getKey();
							String filterKeyGroupName = filterKeyGroupTerm;
							String filterKeySourceField = filterKeyGroupTerm;
							if (filterKeyGroupName.indexOf("|") != -1) {
								filterKeySourceField = filterKeyGroupName
										.split("\\|", -1)[1];
								filterKeyGroupName = filterKeyGroupName
										.split("\\|", -1)[0];
							}
							if (log.isInfoEnabled()) {
								log.info("Filter-group name "
										+ filterKeyGroupName);
							}
							String op = entry.getValue();
							String fieldName = targetSettings.getColumns().get(
									filterKeySourceField);
							if (log.isInfoEnabled()) {
								log.info("Field-Name: " + fieldName);
							}
							// Only the first matching field with data adds a criterion. A filter
							// field absent from the sord adds nothing.
							for (int i = 0; i < objKeys.length; i++) {
								ObjKey objKey = objKeys[i];
								if (objKey.getName().equalsIgnoreCase(
										filterKeyGroupName)
										&& objKey.getData() != null
										&& objKey.getData().length > 0) {

									// "=" gives an exact match, [col] = 'v'. Any other operator
									// gets a lower-cased value with a trailing %: LIKE gives
									// LOWER([col]) LIKE 'v%', and "+LIKE" also adds a leading %
									// for a contains match, '%v%'.
									if ("=".equals(op)) {
										filterCrit.add("[" + fieldName + "] " + op + " '"
												+ objKey.getData()[0].replace("'", "''")
												+ "'");
									} else {
										String prefix = "";
										if (op.equalsIgnoreCase("+LIKE")) {
											prefix = "%";
											op = "LIKE";
										}
										filterCrit.add("LOWER([" + fieldName + "]) " + op
												+ " '" + prefix
												+ objKey.getData()[0].replace("'", "''").toLowerCase()
												+ "%'");
									}
									break;
								}
							}
						}

						// The filter terms are joined by filterOperator (OR by default), bracketed
						// and ANDed after the other criteria. For example, criterion X plus two
						// filters gives "WHERE X AND ([A] = 'a' OR LOWER([B]) LIKE 'b%')".
						String filterOp = targetSettings.getFilterOperator();
						if (filterOp == null)
							filterOp = "OR";
						if (filterCrit.size() > 0) {
							crit.add("("
									+ Tools.join(filterCrit.toArray(new String[0]),
											" " + filterOp + " ")
									+ ")");
						}
						if (crit.size() > 0) {
							sql += " WHERE "
									+ Tools.join(crit.toArray(new String[0]), " AND ");
						}

						if (groupBy.size() > 0) {
							sql += " GROUP BY "
									+ Tools.join(groupBy.toArray(new String[0]), ", ");
						}
					}
					sqlArray.add(sql);
				}
			} else {
				if (log.isWarnEnabled()) {
					log.warn("Missing the following fields for building table name "
							+ Tools.join(missingTableFields
									.toArray(new String[0]), ", "));
				}
				// Replaces any message set for an earlier table or for the SQL.
				message = "Folgende Felder sind nicht ausgef\u00fcllt: "
						+ Tools.join(missingTableFields.toArray(new String[0]),
								", ");

			}
			// Only the union of all tables runs, after the last one
			if (index < tableNameArray.size() - 1)
				continue;
			// sqlArray can be empty here, for example when every table name lacked a field, and
			// then no query runs.
			if (sqlArray.size() > 0) {
				try {
					// Two SELECTs become "S1 UNION S2". ORDER BY is appended once after the union,
					// so it sorts the combined rows.
					sql = Tools.join(sqlArray.toArray(new String[0]),
							"\r\nUNION\r\n");
					if (targetSettings.getOrderBy().size() > 0) {
						sql += " \r\n ORDER BY "
								+ Tools.join(targetSettings.getOrderBy()
										.toArray(new String[0]), ", ");
					}

					if (log.isInfoEnabled()) {
						log.info("SQL for dynamic keyword list: " + sql);
					}

					// A scrollable result set is required because hasMoreRows uses isBeforeFirst,
					// getRow and isLast. The query may run for at most 10 seconds.
					stmt = connection.createStatement(
							ResultSet.TYPE_SCROLL_SENSITIVE,
							ResultSet.CONCUR_UPDATABLE);
					stmt.setQueryTimeout(10);
					resultset = stmt.executeQuery(sql);
					metadata = resultset.getMetaData();
					lastSql = sql;
				} catch (Exception ex) {
					// On failure the resources are released through close and the SQL is logged.
					// open still returns normally.
					close();
					if (log.isErrorEnabled()) {
						log.error("Error opening SQL: " + sql);
					}
				}
			} else {
				if (log.isInfoEnabled()) {
					log.info("No SQL pushed to sqlArray. Check the code");
				}
			}
		}
	}

	/**
	 * Map-based opening does nothing, so a list opened this way has no result set.
	 */
	@Override
	public void openMap(IXServerEventsContext ec, Map<String, String> data,
			String groupName) throws RemoteException {
		// Not supported by this implementation
	}

	/**
	 * Closes the dynamic keyword list.
	 * 
	 */
	@Override
	public void close() throws RemoteException {
		if (log.isInfoEnabled()) {
			log.info("DynKwlQuerySql close is entering");
		}

		// An SQLException from any one close is ignored, so the remaining resources are still
		// released. The owned connection is set to null only after it closes, which lets the next
		// open create a new one.
		if (resultset != null) try { resultset.close(); } catch(SQLException e) {}
		if (connection != null && ownsConnection) try {connection.close(); connection = null;} catch(SQLException e) {}
		if (stmt != null) try {stmt.close(); } catch(SQLException e) {}
	}

	/**
	 * Checks whether there are more rows.
	 * 
	 */
	@Override
	public boolean hasMoreRows() throws RemoteException {
		boolean ret = false;
		if (resultset != null) {
			try {
				// True before the first row, or when positioned on a row other than the last. For
				// 3 rows, after two next() calls getRow() is 2 and isLast is false, so the result
				// is true; after the third it is false. An empty result gives false because
				// isBeforeFirst is false then.
				ret = resultset.isBeforeFirst() || (resultset.getRow() > 0 && !resultset.isLast());
				if (log.isInfoEnabled()) {
					log.info("HasMoreRows-Result: " + ret);
				}
			} catch (SQLException ex) {
			}
			return ret;
		}
		return false;
	}

	/**
	 * Returns the data of the next row of the stored dynamic keyword list.
	 * 
	 */
	@Override
	public List<String> getNextRow() throws RemoteException {
		List<String> ret = null;

		try {
			// Each call moves one row forward and returns every column as a string, with SQL NULL
			// as "". It returns null when there is no further row or no result set.
			if (resultset != null && resultset.next() ) {
				firstRow = false;
				ret = new ArrayList<String>();
				int fieldCount = metadata.getColumnCount();
				for (int i = 0; i < fieldCount; i++) {
					ret.add(Objects.toString(resultset.getObject(i + 1), ""));
				}
			} else if (resultset != null) {
				if (firstRow || emptyResultLinesIndex > 0) {
					firstRow = false;
				}
			}
		} catch (SQLException sex) {
			throw new RemoteException(sex.getMessage());
		}

		return ret;
	}

	/**
	 * Returns the headings of the resulting columns of the list
	 * 
	 */
	@Override
	public List<String> getHeader() throws RemoteException {
                if(log.isInfoEnabled())
                    log.info("getHeader entering");
		try {
			if (targetSettings != null) {
				List<String> headers = targetSettings.getHeaders();

				// With no configured headers the result-set column names are used. If no query
				// ran, metadata is null and the failure is rethrown as a RemoteException.
				if (headers.size() == 0) {
					int fieldCount = metadata.getColumnCount();
					for (int i = 0; i < fieldCount; i++) {
						headers.add(metadata.getColumnName(i + 1));
					}
					return headers;
				} else {
					return headers;
				}

			} else {
				return new ArrayList<String>();
			}
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error("Error getting headers: ", ex);
			}
			throw new RemoteException(ex.getMessage());
		}
	}

	/**
	 * Returns the keys for the resulting columns of the list.
	 * 
	 */
	@Override
	public List<String> getKeyNames() throws RemoteException {
		try {
			if (keyNames == null) {
				return new ArrayList<String>();
			}
			// The keys come from the columns map in the same iteration order as the columns of the
			// built SELECT.
			return keyNames;
		} catch (Exception ex) {
			throw new RemoteException(ex.getMessage());
		}
	}

	/**
	 * Returns messages for the dynamic keyword list dialog.
	 * 
	 */
	@Override
	public String getMessage() throws RemoteException {
		// Returns "" when nothing needs reporting.
		return message != null ? message : "";
	}

	/**
	 * Returns titles for the keyword list.
	 * 
	 */
	@Override
	public String getTitle() throws RemoteException {
		// A fixed title, whatever the settings say.
		return "My Title";
	}

	@Override
	public List<Map<String, String>> getColumnProperties()
			throws RemoteException {
		try {
			ArrayList<Map<String, String>> columnProps = new ArrayList<Map<String, String>>();

			if (targetSettings == null || targetSettings.getColumnWidths() == null
					|| targetSettings.getColumnWidths().size() <= 0) {
				if (log.isInfoEnabled()) {
					log.info("No column widths have been defined");
				}
			} else {
				// One property map per width, in settings order: widths [100, 250] give
				// [{width-px: "100"}, {width-px: "250"}]. Null or empty widths give an empty list.
				for (int i = 0; i < targetSettings.getColumnWidths().size(); i++) {
					HashMap<String, String> props = new HashMap<String, String>();
					props.put("width-px", targetSettings.getColumnWidths()
							.get(i).toString());
					columnProps.add(props);
				}
			}
			return columnProps;
		} catch (Exception ex) {
			throw new RemoteException(ex.getMessage());
		}
	}
	
		/**
	 * returns the last sql statement
	 * 
	 *
	 */
public String getLastSql()
{
	// Null until a query has run without error, and the value is kept after close.
	return lastSql;
}
}
