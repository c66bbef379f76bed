package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Starts the plug-in as the host runner does: start, initialize, a registered call, stop.
 */
public class PluginStartTest extends PluginTestBase {

	@Test
	public void startCallAndStop() throws Exception {
		String stage = (String) call(admin, "SWXTools_OSGI_getStageName", "{}");
		assertTrue(stage.contains("\"result\":\"TEST\""), stage);

		// the login wrote its audit log entry (enableAuditLog in plugins.json)
		Object[][] rows = query("SELECT username, loginmethod, ipaddress FROM zauditlog");
		assertEquals(1, rows.length);
		assertEquals("Administrator|WebClient|127.0.0.1", rows[0][0] + "|" + rows[0][1] + "|" + rows[0][2]);
	}
}
