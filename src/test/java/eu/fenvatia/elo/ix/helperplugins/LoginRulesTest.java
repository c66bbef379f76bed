/*
 * Checks that onBeforeLogin refuses logins by client group and by maintenance mode, using the
 * sample config. Maintenance mode depends on a sord indexed SWXMaintainMode: it is on while that
 * sord is a folder (kind 1) and off once it is a document. Each refusal must carry the error code
 * ELOIX:5023.
 */
package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import byps.RemoteException;

import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.plugin.UserDirectory;

import org.junit.jupiter.api.Test;

/**
 * onBeforeLogin with the sample config (user directory off, so the groups come from the host):
 * client groups and maintenance mode.
 */
public class LoginRulesTest extends PluginTestBase {

	@Test
	public void clientGroupAllowsOnlyItsClient() throws Exception {
		assertEquals("hwebb", host.login("hwebb", "webb", "WebClient", "127.0.0.1").getUserName());
		assertRefused("hwebb", "webb", "FullClient");
		// no client group: any client
		assertEquals("kgray", host.login("kgray", "gray", "FullClient", "127.0.0.1").getUserName());
		// With the user directory off, the host has no UserDirectory service, so group lookups go
		// to the host.
		assertTrue(host.services(UserDirectory.class).isEmpty());
	}

	@Test
	public void maintenanceModeWhileTheSordIsAFolder() throws Exception {
		Sord sord = admin.ix().createSord("1", "0", SordC.mbAll);
		sord.setName("Maintenance");
		sord.setKind(1);
		ObjKey key = new ObjKey();
		key.setName("ELOINDEX");
		key.setData(new String[] { "SWXMaintainMode" });
		sord.setObjKeys(new ObjKey[] { key });
		int id = admin.ix().checkinSord(sord, SordC.mbAll, LockC.NO);

		// While maintenance is on, hwebb is refused, but kgray and Administrator still log in.
		assertRefused("hwebb", "webb", "WebClient");
		host.login("kgray", "gray", "WebClient", "127.0.0.1");
		host.login("Administrator", "admin", "FullClient", "127.0.0.1");

		sord = admin.ix().checkoutSord(Integer.toString(id), SordC.mbAll, LockC.NO);
		// Kind 0 makes the sord a document, which ends maintenance mode and lets hwebb log in
		// again.
		sord.setKind(0);
		admin.ix().checkinSord(sord, SordC.mbAll, LockC.NO);
		host.login("hwebb", "webb", "WebClient", "127.0.0.1");
	}

	private void assertRefused(String user, String pwd, String client) {
		// ELOIX:5023 is the code every refusal in this class is expected to carry.
		RemoteException ex = assertThrows(RemoteException.class, () -> host.login(user, pwd, client, "127.0.0.1"));
		assertTrue(ex.getMessage().contains("ELOIX:5023"), ex.getMessage());
	}
}
