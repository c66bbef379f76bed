package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import byps.RemoteException;

import com.google.gson.Gson;

import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.LockC;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.ldap.LdapConfig;
import de.elo.ix.client.ldap.LdapUserDirectoryConfig;
import de.elo.ix.client.plugin.UserDirectory;
import de.elo.ix.jscript.DBConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * MFAUserDirectory as the host's UserDirectory (the sample config with enableUserDirectory on),
 * against the directory and MFA stand-ins; 10.x addresses are site-local, 203.0.113.9 is not.
 */
public class UserDirectoryTest extends PluginTestBase {

	@Override
	protected void configure(File configDir) throws Exception {
		editPlugins("\"enableUserDirectory\": false", "\"enableUserDirectory\": true");
	}

	@Test
	public void adLoginCreatesAndUpdatesTheUser() throws Exception {
		assertEquals("John Doe", host.login("jdoe", "Doe#2024", "WebClient", "10.0.0.7").getUserName());
		UserInfo jdoe = user("jdoe");
		assertEquals("john.doe@example.local", jdoe.getUserProps()[1]);
		// groups named like the AD groups: ELO_Users, GRP_ELO_Login_WebClient
		assertArrayEquals(new int[] { 901, 902 }, jdoe.getGroupList());
		// AD group Accounting is mapped to Finance (plugins.json userGroupAssignments)
		host.login("EXAMPLE\\mwhite", "White#2024", "WebClient", "10.0.0.8");
		assertArrayEquals(new int[] { 901, 904 }, user("mwhite").getGroupList());

		// the next login updates the same user
		new DBConnection().update("DELETE FROM eloam.usergroups WHERE userid = " + jdoe.getId());
		assertEquals(jdoe.getId(), host.login("jdoe@example.local", "Doe#2024", "WebClient", "10.0.0.7").getUserId());
		assertArrayEquals(new int[] { 901, 902 }, user("jdoe").getGroupList());
	}

	@Test
	public void refusedLogins() throws Exception {
		assertTrue(refused("jdoe", "wrong", "WebClient", "10.0.0.7").contains("ELOIX:5023"));
		assertTrue(refused("jdoe", "", "WebClient", "10.0.0.7").contains("ELOIX:5023"));
		// not a member of the required group ELO_Users (only of Accounting, which is)
		assertTrue(refused("tblack", "Black#2024", "WebClient", "10.0.0.7").contains("ELOIX:5023"));
		// Administrator is not the directory's: the host checks the password
		assertTrue(refused("Administrator", "wrong", "WebClient", "10.0.0.7").contains("ELOIX:2000"));
	}

	@Test
	public void mfaLogins() throws Exception {
		assertEquals("John Doe", host.login("jdoe", "mfa-4711@123456", "WebClient", "203.0.113.9").getUserName());
		refused("jdoe", "mfa-4711@999999", "WebClient", "203.0.113.9");
		// without a device the MFA server is asked for the user, whom it holds with a password
		refused("mwhite", "White#2024", "WebClient", "203.0.113.9");
	}

	@Test
	public void clientGroupsComeFromAD() throws Exception {
		int id = host.login("jdoe", "Doe#2024", "WebClient", "10.0.0.7").getUserId();
		new DBConnection().update("DELETE FROM eloam.usergroups WHERE userid = " + id);
		assertTrue(refused("jdoe", "Doe#2024", "FullClient", "10.0.0.7").contains("ELOIX:5023"));
	}

	@Test
	public void configuredLdapConfigIsUsed() throws Exception {
		LdapUserDirectoryConfig dir = host.services(LdapUserDirectoryConfig.class).get(0);
		LdapConfig config = dir.configure(null);
		assertEquals("example.local", config.getDomains().get(0).getName());
		Gson gson = new Gson();
		dir.configure(gson.fromJson(gson.toJson(config).replace("ELO_Users", "Accounting"), LdapConfig.class));
		assertEquals("Tom Black", host.login("tblack", "Black#2024", "WebClient", "10.0.0.7").getUserName());
		refused("jdoe", "Doe#2024", "WebClient", "10.0.0.7");
	}

	@Test
	public void forcedMfaGroup() throws Exception {
		new DBConnection().update("INSERT INTO eloam.userdata (userid, username, userguid, usertype)"
				+ " VALUES (905, 'Z_MFA_Force', '(00000000-0000-0000-0000-000000000905)', 0)");
		activator.getUserDirectory().initialize(new HashMap<>(), configDir.getPath(), tempDir.resolve("data").toString());
		// a first login while the forced-MFA group Z_MFA_Force exists
		int id = host.login("jdoe", "Doe#2024", "WebClient", "10.0.0.7").getUserId();
		// a member must pass the MFA server, which holds no user jdoe
		new DBConnection().update("INSERT INTO eloam.usergroups (userid, groupid) VALUES (" + id + ", 905)");
		refused("jdoe", "Doe#2024", "WebClient", "10.0.0.7");
	}

	@Test
	public void unparsableMfaConfigKeepsMfaOn() throws Exception {
		Path mfa = configDir.toPath().resolve("fenvatia/mfaConfig.json");
		Files.writeString(mfa, Files.readString(mfa).replace("\"enabled\": true", "\"enabled\": [true]"));
		activator.getUserDirectory().initialize(new HashMap<>(), configDir.getPath(), tempDir.resolve("data").toString());
		// MFA stays on, with the defaults (whose MFA server is not there)
		refused("jdoe", "Doe#2024", "WebClient", "203.0.113.9");
	}

	@Test
	public void newUserWithoutCreateNewUser() throws Exception {
		LdapUserDirectoryConfig dir = host.services(LdapUserDirectoryConfig.class).get(0);
		Gson gson = new Gson();
		dir.configure(gson.fromJson(gson.toJson(dir.configure(null)).replace("\"createNewUser\":true", "\"createNewUser\":false"), LdapConfig.class));
		assertTrue(refused("jdoe", "Doe#2024", "WebClient", "10.0.0.7").contains("ELOIX:5023"));
		assertNull(UserDirectory.NOT_RESPONSIBLE_FOR_AUTHENTICATION.getUserProps()[0]);
	}

	@Test
	public void deviceDatabaseChecksThePassword() throws Exception {
		new DBConnection().update("INSERT INTO zmfadevices (deviceid, username, devicepwd) VALUES ('mfa-4711', 'jdoe', '123456')");
		assertEquals("jdoe", new MFADeviceDatabase().verifyDevice("mfa-4711", "123456"));
		assertNull(new MFADeviceDatabase().verifyDevice("mfa-4711", "999999"));
	}

	private UserInfo user(String account) throws Exception {
		return admin.ix().checkoutUser(account, CheckoutUsersC.BY_IDS, LockC.NO);
	}

	private String refused(String user, String pwd, String client, String ip) {
		return assertThrows(RemoteException.class, () -> host.login(user, pwd, client, ip)).getMessage();
	}
}
