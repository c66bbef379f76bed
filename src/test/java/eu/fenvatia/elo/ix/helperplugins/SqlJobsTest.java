/*
 * Runs the plugin jobs that read or write the host database directly and checks them against SQL
 * on the same database. Tests seed rows with exec or the checkin helper, call the plugin as the
 * admin session (callAny for the Any form, callJson for the String form) and compare the results
 * with query. jdoe inserts a user who is not an administrator and logs in as it, so rights checks
 * run through a second session. The checks cover generic SQL, the search over mask fields, CSV,
 * the fulltext timestamp, user settings, telemetry, relation timestamps, logins, schema creation
 * and anonymization.
 */
package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import byps.RemoteException;

import com.google.gson.Gson;

import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.jscript.DBConnection;

import eu.fenvatia.elo.ix.helperplugins.operations.IXDataFunctions;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The jobs that run SQL on the host database: generic SQL, the DBSearchRequest search, CSV,
 * timestamps, aggregated values, user settings, telemetry, relations, logins, schema, anonymization.
 */
public class SqlJobsTest extends PluginTestBase {

	/**
	 * One Gson parses every String result into untyped maps, so JSON numbers come back as Double
	 * (an id prints as 5.0).
	 */
	private static final Gson GSON = new Gson();

	/**
	 * One argument is sent as is and several as an array; to send one array, the caller casts it
	 * to Object so that varargs does not spread it.
	 */
	private Object callAny(String name, Object... args) throws Exception {
		Object arg = args.length == 1 ? args[0] : args;
		return AnyToObject.toObject((Any) call(admin, name, AnyToObject.fromObject(arg)));
	}

	private Map<?, ?> callJson(IXConnection conn, String name, String args) throws Exception {
		return GSON.fromJson((String) call(conn, name, args), Map.class);
	}

	/**
	 * Each statement runs in its own update call, in the order given.
	 */
	private static void exec(String... sqls) throws Exception {
		for (String sql : sqls) {
			new DBConnection().update(sql);
		}
	}

	/**
	 * Id -1 checks in a new sord; mask 0 gives type 1 and any other mask type 254. keyValues holds
	 * name and value pairs, so six strings give three keys, and an odd last string is dropped by
	 * the integer division.
	 */
	private int checkin(String name, int parentId, int mask, String... keyValues) throws Exception {
		Sord sord = new Sord();
		sord.setId(-1);
		sord.setParentId(parentId);
		sord.setName(name);
		sord.setMask(mask);
		sord.setType(mask == 0 ? 1 : 254);
		ObjKey[] keys = new ObjKey[keyValues.length / 2];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = new ObjKey();
			keys[i].setName(keyValues[2 * i]);
			keys[i].setData(new String[] { keyValues[2 * i + 1] });
		}
		sord.setObjKeys(keys);
		return admin.ix().checkinSord(sord, SordC.mbAll, LockC.NO);
	}

	/** The user jdoe (id 20, password "pw"). */
	private IXConnection jdoe() throws Exception {
		// Inserts the row directly, so each test may call this only once.
		exec("INSERT INTO eloam.userdata (userid, username, userguid, usertype, pwd) VALUES (20, 'jdoe', '(20)', 1, 'pw')");
		return host.login("jdoe", "pw", "WebClient", "127.0.0.1");
	}

	@Test
	public void executeSql() throws Exception {
		// The first element is empty and each further one is a statement; each SELECT gives a
		// table of a header row, a type row and then data rows as strings.
		Object[] tables = (Object[]) callAny("SWXTools_OSGI_executeSQL", "",
				"SELECT objid, objshort FROM objekte WHERE objid < 3 ORDER BY objid", "select objid FROM objekte WHERE objid = 3");
		assertEquals(2, tables.length);
		assertArrayEquals(new Object[] { new Object[] { "objid", "objshort" }, new Object[] { "INTEGER", "VARCHAR_IGNORECASE" },
				new Object[] { "1", "Repository" }, new Object[] { "2", "Administration" } }, (Object[]) tables[0]);
		// Index 2 is the first data row, after the header and type rows.
		assertArrayEquals(new Object[] { "3" }, (Object[]) ((Object[]) tables[1])[2]);
		// the Any form in IXDataFunctions runs the statements given and gives the same tables
		Any sql = AnyToObject.fromObject(new Object[] { "", "SELECT objid, objshort FROM objekte WHERE objid < 3 ORDER BY objid" });
		// Calling the static function with the session context returns the same table as the
		// registered call.
		assertArrayEquals((Object[]) tables[0], (Object[]) ((Object[]) AnyToObject.toObject(IXDataFunctions.RF_SWXTools_OSGI_executeSQL(admin.getContext(), sql)))[0]);

		// statements other than SELECT run as one batch: all or nothing
		assertEquals("OK", callAny("SWXTools_OSGI_executeSQL", "", "INSERT INTO eloixopt (optname, optval) VALUES ('a', '1')",
				"UPDATE eloixopt SET optval = '2' WHERE optname = 'a'"));
		// The INSERT fails, so the whole batch is rolled back and the error is returned as text
		// starting with ERROR: instead of thrown.
		Object err = callAny("SWXTools_OSGI_executeSQL", "", "UPDATE eloixopt SET optval = '3'", "INSERT INTO nosuch VALUES (1)");
		assertTrue(err.toString().startsWith("ERROR: "), err.toString());
		// The earlier UPDATE to 3 was rolled back, so the value is still 2.
		assertEquals("2", query("SELECT optval FROM eloixopt WHERE optname = 'a'")[0][0]);
		// Only the empty first element and no statement is refused with an exception.
		assertThrows(RemoteException.class, () -> callAny("SWXTools_OSGI_executeSQL", (Object) new Object[] { "" }));

		// String form: every statement of the list runs, the first one too
		Map<?, ?> res = callJson(admin, "SWXTools_OSGI_executeSQL_String",
				"{\"sql\":[\"SELECT optval FROM eloixopt WHERE optname = 'a'\",\"SELECT objid FROM objekte WHERE objid = 2\"]}");
		// Each table has headers, column types and data; both statements ran.
		assertEquals("[{headers=[optval], types=[VARCHAR_IGNORECASE], data=[[2]]}, {headers=[objid], types=[INTEGER], data=[[2]]}]",
				res.get("tables").toString());
		// Statements other than SELECT report resCode OK and no tables.
		res = callJson(admin, "SWXTools_OSGI_executeSQL_String", "{\"sql\":[\"DELETE FROM eloixopt\"]}");
		assertEquals("OK", res.get("resCode"));
		assertEquals(0, query("SELECT * FROM eloixopt").length);

		// a user who is no administrator runs no SQL
		IXConnection jdoe = jdoe();
		// Both forms refuse SQL from a user who is not an administrator.
		assertThrows(RemoteException.class, () -> call(jdoe, "SWXTools_OSGI_executeSQL", AnyToObject.fromObject(new Object[] { "", "SELECT objid FROM objekte" })));
		assertThrows(RemoteException.class, () -> call(jdoe, "SWXTools_OSGI_executeSQL_String", "{\"sql\":[\"SELECT objid FROM objekte\"]}"));
	}

	@Test
	public void searchAndAggregates() throws Exception {
		// Adds date and number lines to the Invoice mask and creates the Order mask, whose AMOUNT
		// line is the numeric column summed below.
		exec("INSERT INTO docmasklines (lineid, maskno, lineno, linekey, linetype) VALUES (4, 1, 1, 'INVDATE', 3004), (5, 1, 2, 'TOTAL', 0)",
				"INSERT INTO docmasks (maskno, maskname, maskguid, dataorg) VALUES (2, 'Order', '(2)', 1)",
				"INSERT INTO docmasklines (lineid, maskno, lineno, linekey, linetype) VALUES (6, 2, 0, 'AMOUNT', 3005)");
		// F is a folder (mask 0); A lies in it, B is referenced into it below, and C is deleted,
		// so searches can test parent, reference and deleted rules.
		int folder = checkin("F", 1, 0);
		int a = checkin("A", folder, 1, "INVNO", "4711", "INVDATE", "20240115", "TOTAL", "10");
		int b = checkin("B", 1, 1, "INVNO", "4712", "INVDATE", "20240301", "TOTAL", "20");
		int c = checkin("C", 1, 1, "INVNO", "4800", "TOTAL", "30");
		int d = checkin("D", 1, 2, "AMOUNT", "7");
		// The decimal comma is read as a decimal point: 7 + 3,5 gives the sum 10.5 below.
		checkin("E", 1, 2, "AMOUNT", "3,5");
		admin.ix().refSord(null, Integer.toString(folder), Integer.toString(b), -1);
		admin.ix().deleteSord(null, Integer.toString(c), LockC.NO, null);
		String guid = (String) query("SELECT objguid FROM objekte WHERE objid = " + folder)[0][0];

		// the registered Any function, then the rules of the SQL it builds
		Object[] rows = (Object[]) callAny("SWXTools_OSGI_executeSearch", "{\"mask\":[\"Invoice\"],\"criteria\":{\"INVNO\":[\"4711\"]}}");
		// Each row is an array whose first column is the object id.
		assertArrayEquals(new Object[] { new Object[] { a } }, rows);
		assertEquals(List.of(a, b), search("'criteria':{'INVNO':['4711','4712']}"));
		assertEquals(List.of(a, b), search("'criteria':{'INVNO':['47*']}"));
		// The deleted C counts only with includeDeleted.
		assertEquals(List.of(a, b, c), search("'criteria':{'INVNO':['47*','48*']},'includeDeleted':true"));
		// A leading ! excludes the value; C is left out as deleted, so only B remains.
		assertEquals(List.of(b), search("'criteria':{'INVNO':['!4711']}"));
		assertEquals(List.of(c), search("'criteria':{'INVNO':['!47*']},'includeDeleted':true"));
		assertEquals(List.of(c), search("'criteria':{'INVNO':['!4711','!4712']},'includeDeleted':true"));
		// A null value in the list is ignored.
		assertEquals(List.of(a), search("'criteria':{'INVNO':['4711',null]}"));
		// One date value acts as a lower bound, so only B's later date matches; two values below
		// bound a range that holds only A's date.
		assertEquals(List.of(b), search("'criteria':{'INVDATE':['20240201']}"));
		assertEquals(List.of(a), search("'criteria':{'INVDATE':['20240101','20240201']}"));
		// A parent given by guid finds both the child A and the referenced B; mainParent keeps
		// only the sords whose main parent it is.
		assertEquals(List.of(a, b), search("'parentId':'" + guid + "'"));
		assertEquals(List.of(a), search("'parentId':'" + folder + "','mainParent':true"));
		// Only ids from B's id on count: A's id is lower and C is deleted.
		assertEquals(List.of(b), search("'minObjId':" + b));
		assertEquals(1, search("'maxResults':1").size());
		assertEquals(List.of(d), ids(callAny("SWXTools_OSGI_executeSearch", "{'mask':['Order'],'criteria':{'AMOUNT':['7']}}")));
		// Sums TOTAL per INVNO; each row is [sum, group value], printed with six decimals.
		rows = (Object[]) callAny("SWXTools_OSGI_executeSearch",
				"{'mask':['Invoice'],'criteria':{'INVNO':['47*']},'sumFieldName':'TOTAL','groupFieldNames':['INVNO']}");
		// The row order is not fixed, so the rows are sorted as text.
		Set<String> sums = new TreeSet<>();
		for (Object row : rows) {
			sums.add(Arrays.toString((Object[]) row));
		}
		assertEquals("[[10.000000, 4711], [20.000000, 4712]]", sums.toString());
		// a number line of a data-organisation-1 mask is a numeric column
		assertEquals("[[10.500000]]", Arrays.deepToString((Object[]) callAny("SWXTools_OSGI_executeSearch", "{'mask':['Order'],'sumFieldName':'AMOUNT'}")));

		// the String form: rows as maps, the SQL as detail; errors as a result
		Map<?, ?> res = callJson(admin, "SWXTools_OSGI_findSords", "{\"mask\":[\"Invoice\",\"Order\"],\"criteria\":{}}");
		// Rows come back as maps and the SQL as detail; two invoices plus two orders make 4 rows,
		// and the masks are joined by UNION.
		assertEquals("OK", res.get("code"));
		assertEquals(4, ((List<?>) res.get("result")).size());
		assertTrue(res.get("detail").toString().contains("UNION"));
		// A field name with a space is reported as Error with its text, not thrown.
		res = callJson(admin, "SWXTools_OSGI_findSords", "{\"mask\":[\"Order\"],\"criteria\":{\"A B\":[\"1\"]}}");
		assertEquals("Error", res.get("code"));
		assertEquals("Invalid field name: A B", res.get("exceptionText"));

		// aggregated values: a function over the key, or its distinct values; deleted entries only on request
		assertEquals(List.of("20"), aggregate("'maskName':'Invoice','keyName':'TOTAL','aggregateFunction':'MAX'"));
		// A criterion may be a single string; 47* matches A and B, so COUNT gives 2.
		assertEquals(List.of("2"), aggregate("'maskName':'Invoice','keyName':'TOTAL','aggregateFunction':'COUNT','criteria':{'INVNO':'47*'}"));
		assertEquals(List.of("4711", "4712"), aggregate("'maskName':'Invoice','keyName':'INVNO'"));
		// Without a mask every mask is searched; deleted entries stay out unless includeDeleted is
		// set.
		assertEquals(List.of("4711", "4712"), aggregate("'keyName':'INVNO'"));
		assertEquals(List.of("4711", "4712", "4800"), aggregate("'keyName':'INVNO','includeDeleted':true"));
		// Without a function the distinct values are returned, numbers with six decimals.
		assertEquals(List.of("3.500000", "7.000000"), aggregate("'maskName':'Order','keyName':'AMOUNT'"));
		assertEquals(List.of("2"), aggregate("'maskName':'Order','keyName':'AMOUNT','aggregateFunction':'COUNT'"));
		assertEquals(List.of("10.500000"), aggregate("'maskName':'Order','keyName':'AMOUNT','aggregateFunction':'SUM'"));
		// C is deleted, so the sum is 10 + 20 = 30.
		assertEquals(List.of("30.000000"), aggregate("'maskName':'Invoice','keyName':'TOTAL','aggregateFunction':'SUM'"));
		assertEquals(List.of("4711", "4712"), aggregate("'keyName':'INVNO','includeDeleted':true,'criteria':{'INVNO':'47*'}"));
		// several values of a key: any of them
		assertEquals(List.of("4711", "4712"), aggregate("'keyName':'INVNO','criteria':{'INVNO':['4711','4712']}"));
		// only entries with a workflow of the template: the invoices' checkin started "Approval", the orders have none
		assertEquals(List.of("4711", "4712"), aggregate("'maskName':'Invoice','keyName':'INVNO','workflowTemplateName':'Approval'"));
		// Orders have no workflow, so the result is empty even with deleted entries included.
		assertEquals(List.of(), aggregate("'maskName':'Order','keyName':'AMOUNT','includeDeleted':true,'workflowTemplateName':'Approval'"));
		// An unknown function name is returned as error true; MAX(1) is instead refused with an
		// exception.
		res = callJson(admin, "SWXTools_OSGI_getAggregatedValues", "{'keyName':'INVNO','aggregateFunction':'NOSUCH'}");
		assertEquals(true, res.get("error"));
		assertThrows(RemoteException.class, () -> aggregate("'keyName':'INVNO','aggregateFunction':'MAX(1)'"));
	}

	/**
	 * The parameters are appended after the Invoice mask member.
	 */
	private List<Object> search(String para) throws Exception {
		return ids(callAny("SWXTools_OSGI_executeSearch", "{'mask':['Invoice']," + para + "}"));
	}

	/**
	 * Takes the first column of every row; also used on query results.
	 */
	private static List<Object> ids(Object rows) {
		List<Object> ret = new ArrayList<>();
		for (Object row : (Object[]) rows) {
			ret.add(((Object[]) row)[0]);
		}
		return ret;
	}

	/**
	 * The values are sorted and duplicates dropped, since the job returns them in no fixed order.
	 */
	private List<?> aggregate(String para) throws Exception {
		return new ArrayList<>(new TreeSet<>((List<?>) callJson(admin, "SWXTools_OSGI_getAggregatedValues", "{" + para + "}").get("values")));
	}

	@Test
	public void csvAndFulltextTimestamp() throws Exception {
		// A name with double quotes shows how the CSV escapes its quote character.
		exec("UPDATE objekte SET objshort = 'say \"hi\"' WHERE objid = 2");
		String sql = "SELECT objid, objshort FROM objekte WHERE objid <= 2 ORDER BY objid";
		// By default fields are separated by ; and quoted with ", inner quotes are doubled, rows
		// end with CRLF and the last row has no line break.
		assertEquals("\"objid\";\"objshort\"\r\n\"1\";\"Repository\"\r\n\"2\";\"say \"\"hi\"\"\"", callAny("SWXTools_OSGI_getCSVFile", (Object) new Object[] { sql }));
		// The third and fourth arguments set the separator and the quote; a " inside ' quotes is
		// left as is.
		assertEquals("'objid','objshort'\r\n'1','Repository'\r\n'2','say \"hi\"'", callAny("SWXTools_OSGI_getCSVFile", sql, null, ",", "'"));
		IXConnection jdoe = jdoe();
		assertThrows(RemoteException.class, () -> call(jdoe, "SWXTools_OSGI_getCSVFile", AnyToObject.fromObject(new Object[] { sql })));

		// no fulltext timestamp anywhere: no result
		exec("DELETE FROM eloixopt WHERE optname = 'ixEloAccount'");
		// Without the ixEloAccount option there is no account to read a timestamp from, so the
		// result is null.
		assertNull(callAny("SWXTools_OSGI_getFulltextTimestamp", ""));
		// The second value returned is the newest objtstamp with its dots removed.
		String lastTs = query("SELECT MAX(objtstamp) FROM objekte")[0][0].toString().replace(".", "");
		exec("INSERT INTO eloixopt (optname, optval) VALUES ('ixEloAccount', 'Administrator')",
				"INSERT INTO profileopts (userid, optkey, optvalue) VALUES (1, 'Client.Elo.Search2.fromTS', '2024.01.02')");
		// The account user's profile option is returned without dots.
		assertArrayEquals(new Object[] { "20240102", lastTs }, (Object[]) callAny("SWXTools_OSGI_getFulltextTimestamp", ""));
		exec("INSERT INTO eloixopt (optname, optval) VALUES ('esearch.updater.fromTs', '20250101')");
		// The esearch.updater.fromTs option takes precedence over the profile option.
		assertArrayEquals(new Object[] { "20250101", lastTs }, (Object[]) callAny("SWXTools_OSGI_getFulltextTimestamp", ""));
	}

	@Test
	public void userSettingsAndTelemetry() throws Exception {
		assertEquals("OK", callJson(admin, "SWXTools_OSGI_saveUserSettings", "{\"fileName\":\"a\"}").get("code"));
		// A second save by the same user replaces the first: one row remains, with the latest
		// JSON.
		assertEquals("OK", callJson(admin, "SWXTools_OSGI_saveUserSettings", "{\"fileName\":\"b\"}").get("code"));
		List<?> records = (List<?>) callJson(admin, "SWXTools_OSGI_getUserSettings", "{}").get("result");
		assertEquals(1, records.size());
		assertTrue(((Map<?, ?>) records.get(0)).containsValue("{\"fileName\":\"b\"}"), records.toString());
		assertEquals(1, query("SELECT * FROM zswxusersettings").length);
		// Another user sees no settings of the admin.
		assertEquals("[]", callJson(jdoe(), "SWXTools_OSGI_getUserSettings", "{}").get("result").toString());

		assertEquals("OK", callJson(admin, "SWXTools_OSGI_saveTelemetryData_String", "{\"eventName\":\"open\",\"clientName\":\"WebClient\"}").get("resultCode"));
		// userName SYSTEM is stored as user id -1, a named user as its id, and no userName as the
		// caller's id.
		assertEquals("OK", callJson(admin, "SWXTools_OSGI_saveTelemetryData_String", "{\"eventName\":\"sync\",\"userName\":\"SYSTEM\"}").get("resultCode"));
		assertEquals("OK", callJson(admin, "SWXTools_OSGI_saveTelemetryData_String", "{\"eventName\":\"x\",\"userName\":\"jdoe\"}").get("resultCode"));
		// Without eventName the data is refused as INVALID.
		assertEquals("INVALID", callJson(admin, "SWXTools_OSGI_saveTelemetryData_String", "{\"clientName\":\"WebClient\"}").get("resultCode"));
		// Rows are sorted by event name; the first four columns are compared as text, the time
		// separately.
		Object[][] rows = query("SELECT userid, eventname, clientname, additionalinfo, \"timestamp\" FROM zswxtelemetrydata ORDER BY eventname");
		assertEquals("[1, open, WebClient, null][-1, sync, null, null][20, x, null, null]",
				Arrays.toString(Arrays.copyOf(rows[0], 4)) + Arrays.toString(Arrays.copyOf(rows[1], 4)) + Arrays.toString(Arrays.copyOf(rows[2], 4)));
		// the time of the event, not only its day
		assertTrue(System.currentTimeMillis() - ((Timestamp) rows[0][4]).getTime() < 60_000, rows[0][4].toString());
	}

	@Test
	public void relationsLoginsAndSchema() throws Exception {
		int folder = checkin("F", 1, 0);
		int a = checkin("A", folder, 0);
		String guid = (String) query("SELECT objguid FROM objekte WHERE objid = " + folder)[0][0];
		String ts = (String) query("SELECT reltstamp FROM relation WHERE objectid = " + a)[0][0];
		Map<?, ?> res = callJson(admin, "SWXTools_OSGI_getRelationTimestamp", "{\"parentId\":\"" + guid + "\"}");
		// A parent alone gives the timestamp of each child; objectId prints with .0 because Gson
		// reads it as a Double.
		assertEquals("[{objectId=" + a + ".0, timestamp=" + ts + "}]", res.get("result").toString());
		// The plain form parent|child returns the timestamp itself.
		assertEquals(ts, call(admin, "SWXTools_OSGI_getRelationTimestamp", folder + "|" + a));
		assertEquals("[" + ts + "]", callJson(admin, "SWXTools_OSGI_getRelationTimestamp", "{\"parentId\":\"" + folder + "\",\"objectId\":\"" + a + "\"}").get("result").toString());
		// An objectId without a parent is reported as Error.
		assertEquals("Error", callJson(admin, "SWXTools_OSGI_getRelationTimestamp", "{\"objectId\":\"" + a + "\"}").get("code"));

		IXConnection jdoe = jdoe();
		// Together with the login in jdoe these are four logins from three computers.
		host.connect("jdoe", "pw", "PC1", null);
		host.connect("jdoe", "pw", "PC1", null);
		host.connect("jdoe", "pw", "PC2", null);
		Set<Object> computers = new TreeSet<>((List<?>) callJson(admin, "SWXTools_OSGI_getLastLoginComputers", "{\"userName\":\"jdoe\"}").get("result"));
		assertEquals("[127.0.0.1, PC1, PC2]", computers.toString());
		// Repeated logins from PC1 are listed once: four logins give three entries.
		assertEquals(3, ((List<?>) callJson(jdoe, "SWXTools_OSGI_getLastLoginComputers", "").get("result")).size());
		// A user may ask for another user's computers.
		assertEquals("[127.0.0.1]", callJson(jdoe, "SWXTools_OSGI_getLastLoginComputers", "Administrator").get("result").toString());

		assertEquals("OK", callJson(admin, "SWXTools_OSGI_createSchema", "zplugin").get("code"));
		// A second create of an existing schema is also OK and adds no schema.
		assertEquals("OK", callJson(admin, "SWXTools_OSGI_createSchema", "zplugin").get("code"));
		assertEquals(1, query("SELECT * FROM sys.schemas WHERE name = 'zplugin'").length);
		// the handle's query result stays readable until the caller closes it
		try (Connection conn = new DBConnection().open(); ResultSet rs = new DBConnectionHandle(null, conn, null).executeQuery("SELECT objid FROM objekte WHERE objid = 1")) {
			assertTrue(rs.next());
		}
	}

	@Test
	public void anonymizeUser() throws Exception {
		jdoe();
		// Rows for jdoe (id 20) next to rows for the Administrator, which must stay unchanged.
		exec("INSERT INTO objhistory (objid, objuser, username) VALUES (1, 20, 'jdoe'), (1, 1, 'Administrator')",
				"INSERT INTO workflowcompletiondoc (wf_flowid, wf_nodeid, wf_department, wf_terminate, wf_userterminate) VALUES (9, 1, 20, 1, 'jdoe'), (9, 2, 1, 1, 'Administrator')",
				"INSERT INTO workflowactivedoc (wf_flowid, wf_nodeid, wf_department, wf_userterminate) VALUES (8, 1, 20, 'jdoe')",
				"INSERT INTO feedactionhist (actiontext) VALUES ('ask @[jdoe] and @[Administrator]')");
		// The name is replaced by X_ followed by the token, here X_K9.
		assertEquals("OK", callJson(admin, "SWXTools_OSGI_anonymizeUser", "{\"userName\":\"jdoe\",\"anonymizationToken\":\"K9\"}").get("code"));
		// Sorting by objuser descending puts jdoe's row, id 20, first.
		assertEquals("[X_K9, Administrator]", ids(query("SELECT username FROM objhistory ORDER BY objuser DESC")).toString());
		assertEquals("[X_K9, Administrator]", ids(query("SELECT wf_userterminate FROM workflowcompletiondoc ORDER BY wf_nodeid")).toString());
		// a node not terminated keeps its name
		assertEquals("jdoe", query("SELECT wf_userterminate FROM workflowactivedoc WHERE wf_flowid = 8")[0][0]);
		// Mentions in feed texts are renamed too; other mentions are left alone.
		assertEquals("ask @[X_K9] and @[Administrator]", query("SELECT actiontext FROM feedactionhist")[0][0]);

		// Without a token, or for an unknown user, the call fails.
		assertThrows(RemoteException.class, () -> call(admin, "SWXTools_OSGI_anonymizeUser", "{\"userName\":\"jdoe\"}"));
		assertThrows(RemoteException.class, () -> call(admin, "SWXTools_OSGI_anonymizeUser", "{\"userName\":\"nosuch\",\"anonymizationToken\":\"K9\"}"));
	}
}
