package eu.fenvatia.elo.ix.helperplugins;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.CheckinUsersC;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.UserInfo;
import de.elo.ix.jscript.DBConnection;

/**
 * Helpers for tests that fill the repository: JSON with ' for ", sords and users checked in as
 * the Administrator, Any calls, SQL on the host database.
 */
public abstract class RepositoryTestBase extends PluginTestBase {

	/** The text with ' as ". */
	protected static String j(String json) {
		return json.replace('\'', '"');
	}

	protected static <T> T fromJson(String json, Class<T> cls) {
		return new Gson().fromJson(j(json), cls);
	}

	protected static JsonObject parse(Object json) {
		return JsonParser.parseString((String) json).getAsJsonObject();
	}

	/** Checks a sord in (JSON of its members) and returns its id. */
	protected int checkin(IXConnection conn, String sordJson) throws Exception {
		return conn.ix().checkinSord(fromJson(sordJson, Sord.class), SordC.mbAll, LockC.NO);
	}

	/** A document of mask Invoice under the parent with the invoice number (none when null). */
	protected int invoice(int parent, String name, String invNo) throws Exception {
		return checkin(admin, "{parentId:" + parent + ",name:'" + name + "',mask:1,type:254,objKeys:["
				+ (invNo == null ? "" : "{name:'INVNO',data:['" + invNo + "']}") + "]}");
	}

	/** A new user (password = name); returns its id. */
	protected int user(String name) throws Exception {
		UserInfo u = admin.ix().createUser(name);
		u.setPwd(name);
		return admin.ix().checkinUser(u, CheckinUsersC.NEW_USER, LockC.NO);
	}

	protected String guid(int id) throws Exception {
		return admin.ix().checkoutSord(Integer.toString(id), SordC.mbAll, LockC.NO).getGuid();
	}

	/** Calls RF_name with the Any form of arg (Object[] for lists) and returns the plain result. */
	protected Object any(IXConnection conn, String name, Object arg) throws Exception {
		return AnyToObject.toObject((Any) call(conn, name, AnyToObject.fromObject(arg)));
	}

	protected void sql(String update) throws Exception {
		new DBConnection().update(update);
	}
}
