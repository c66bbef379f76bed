/*
 * Calls four plug-in functions through the host: the AD group check with nested groups and a
 * domain argument, group member listing, user locking with its history file, and ticket cloning.
 * configure points the lock history directory of plugins.json at the temp dir, so the lock test
 * can count and read the files written there. Results come back either as Any values, converted by
 * AnyToObject in inGroup, or as JSON strings, parsed by rf.
 */
package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import byps.RemoteException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.UserInfo;
import de.elo.ix.jscript.DBConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * isUserInADGroup (directory stand-in of the sample config), getGroupMembers, lockUser and cloneTicket.
 */
public class UserFunctionsTest extends PluginTestBase {

	@Override
	protected void configure(File configDir) throws Exception {
		// Backslashes become forward slashes so that a Windows path stays valid inside the JSON
		// text, where a backslash starts an escape.
		String history = tempDir.resolve("history").toString().replace("\\", "/");
		// The replacement is quoted because editPlugins treats it as a regex replacement, where a
		// $ or \ in the path would otherwise be special.
		editPlugins("target/lockuser-history", Matcher.quoteReplacement(history));
	}

	@Test
	public void isUserInADGroup() throws Exception {
		// tblack is a member of Accounting, which is a member of ELO_Users
		assertEquals(true, inGroup("tblack", "ELO_Users", "", 1));
		// The same user and group, but with domain EXAMPLE and 0 as the last argument, gives
		// false, while the call above with 1 finds the membership through Accounting.
		assertEquals(false, inGroup("tblack", "ELO_Users", "EXAMPLE", 0));
		// The two-argument form also accepts the display name instead of the account.
		assertEquals(true, inGroup("John Doe", "ELO_Users"));
		assertEquals(false, inGroup("jdoe", "Accounting"));
		// An unknown domain gives false even for a group jdoe belongs to.
		assertEquals(false, inGroup("jdoe", "ELO_Users", "OTHER", 1));
	}

	/**
	 * The varargs are packed into an Any and the reply is unpacked, so the result is a Boolean
	 * that assertEquals compares with true or false.
	 */
	private Object inGroup(Object... args) throws Exception {
		return AnyToObject.toObject((de.elo.ix.client.Any) call(admin, "SWXTools_OSGI_isUserInADGroup", AnyToObject.fromObject(args)));
	}

	@Test
	public void groupMembers() throws Exception {
		// The member list comes back as a JSON array of account names under result.
		assertEquals("[\"kgray\"]", rf(admin, "SWXTools_OSGI_getGroupMembers_String", "GRP_ELO_Login_MaintainModeAllowed").get("result").toString());
		// An unknown group gives code Error, with the IX error text 5004 passed on.
		JsonObject res = rf(admin, "SWXTools_OSGI_getGroupMembers_String", "nosuch");
		assertEquals("Error", res.get("code").getAsString());
		assertTrue(res.get("exceptionText").getAsString().startsWith("[ELOIX:5004]"));
	}

	@Test
	public void lockUserRenamesLocksAndWritesHistory() throws Exception {
		JsonObject res = rf(admin, "SWXTools_OSGI_lockUser", "hwebb");
		assertEquals("OK", res.get("code").getAsString());
		// User 911 is hwebb; after the lock he has the X_ prefix, bit 0x8000000 set in flags, bits
		// 1 and 4 cleared in flags2, and 9999 as his only group.
		UserInfo user = admin.ix().checkoutUser("911", CheckoutUsersC.BY_IDS, LockC.NO);
		assertEquals("X_hwebb", user.getName());
		assertEquals(0x8000000, user.getFlags() & 0x8000000);
		assertEquals(0, user.getFlags2() & 5);
		assertEquals(9999, user.getGroupList()[0]);
		assertEquals(1, user.getGroupList().length);
		List<Path> files;
		// Files.walk searches subdirectories too, so exactly one history file must exist anywhere
		// below the dir.
		try (Stream<Path> s = Files.walk(tempDir.resolve("history"))) {
			files = s.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		assertEquals(1, files.size());
		// The history keeps the old name and maps each former group id to its name, for example
		// 902 to GRP_ELO_Login_WebClient.
		JsonObject history = JsonParser.parseString(Files.readString(files.get(0))).getAsJsonObject();
		assertEquals("hwebb", history.get("userName").getAsString());
		assertEquals("GRP_ELO_Login_WebClient", history.getAsJsonObject("groups").get("902").getAsString());
		// the locked user can no longer log in
		assertTrue(assertThrows(RemoteException.class, () -> host.login("X_hwebb", "webb", "WebClient", "127.0.0.1")).getMessage().startsWith("[ELOIX:2000]"));

		// by "(GUID)"; the lock name X_kgray is taken, so the next free one
		new DBConnection().update("INSERT INTO eloam.userdata (userid, username, usertype) VALUES (950, 'X_kgray', 1)");
		// The user is given as a GUID in parentheses; row 950 already holds X_kgray, so the rename
		// falls back to X_kgray2.
		res = rf(admin, "SWXTools_OSGI_lockUser", "(00000000-0000-0000-0000-000000000912)");
		assertEquals("OK", res.get("code").getAsString());
		assertEquals("X_kgray2", admin.ix().checkoutUser("912", CheckoutUsersC.BY_IDS, LockC.NO).getName());

		// A JSON argument naming an unknown user gives code Error.
		res = rf(admin, "SWXTools_OSGI_lockUser", "{\"userName\": \"nobody\"}");
		assertEquals("Error", res.get("code").getAsString());

		// no history dir: an error, and the user is not left locked
		Files.move(tempDir.resolve("history"), tempDir.resolve("history.old"));
		// A plain file in place of the history directory makes the history write fail.
		Files.createFile(tempDir.resolve("history"));
		assertEquals("Error", rf(admin, "SWXTools_OSGI_lockUser", "ixservice").get("code").getAsString());
		// No row with lockkind 'U' remains, so the lock taken on the user is released even when
		// the function fails.
		assertEquals(0, query("SELECT * FROM locks WHERE lockkind = 'U'").length);
	}

	@Test
	public void cloneTicketForTheCallingUser() throws Exception {
		// The ticket is cloned for the calling user, so the test logs in as hwebb (user 911).
		IXConnection hwebb = host.login("hwebb", "webb", "WebClient", "127.0.0.1");
		JsonObject res = rf(hwebb, "SWXTools_OSGI_cloneTicket", "{\"computerName\": \"PC-042\"}");
		assertTrue(res.get("success").getAsBoolean(), res.toString());
		assertNotEquals(hwebb.getLoginResult().getClientInfo().getTicket(), res.get("ticket").getAsString());
		// The clone is reported with action 509 for user 911, with computerName as the extra text.
		assertEquals(1, query("SELECT * FROM report WHERE actionno = 509 AND userid = 911 AND addtext = 'PC-042'").length);

		// Without computerName the clone fails and success is false.
		res = rf(hwebb, "SWXTools_OSGI_cloneTicket", "{}");
		assertFalse(res.get("success").getAsBoolean());
	}

	/**
	 * Casts the reply to String before parsing, so this helper only suits functions that return
	 * JSON text.
	 */
	private JsonObject rf(IXConnection conn, String name, String arg) throws Exception {
		return JsonParser.parseString((String) call(conn, name, arg)).getAsJsonObject();
	}
}
