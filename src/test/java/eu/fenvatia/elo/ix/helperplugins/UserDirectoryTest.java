package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import byps.RemoteException;

import com.google.gson.Gson;

import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.LockC;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.ldap.LdapConfig;
import de.elo.ix.client.ldap.LdapUserDirectoryConfig;
import de.elo.ix.jscript.DBConnection;

import java.io.File;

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

	private UserInfo user(String account) throws Exception {
		return admin.ix().checkoutUser(account, CheckoutUsersC.BY_IDS, LockC.NO);
	}

	private String refused(String user, String pwd, String client, String ip) {
		return assertThrows(RemoteException.class, () -> host.login(user, pwd, client, ip)).getMessage();
	}
}
