package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elo.ix.client.IXConnection;
import de.elo.ix.jscript.DBConnection;

import hoststub.Host;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in as the host runner does: start, initialize, a registered call, stop.
 */
public class PluginStartTest {

	@TempDir
	Path dataDir;

	@Test
	public void startCallAndStop() throws Exception {
		File configDir = new File("stubs/config").getAbsoluteFile();
		Host host = Host.open(configDir, dataDir.toFile());
		Activator activator = new Activator();
		try {
			activator.start(null);
			activator.initialize(new HashMap<>(), configDir.getPath(), dataDir.toString());

			IXConnection conn = host.login("Administrator", "admin", "WebClient", "127.0.0.1");
			String stage = (String) host.callRegisteredFunction(conn.getContext(), "SWXTools_OSGI_getStageName", "{}");
			assertTrue(stage.contains("\"result\":\"TEST\""), stage);

			// the login wrote its audit log entry (enableAuditLog in plugins.json)
			Object[][] rows = new DBConnection().query("SELECT username, loginmethod, ipaddress FROM zauditlog");
			assertEquals(1, rows.length);
			assertEquals("Administrator|WebClient|127.0.0.1", rows[0][0] + "|" + rows[0][1] + "|" + rows[0][2]);
		} finally {
			activator.stop(null);
			host.close();
		}
	}
}
