package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * A login writes no audit log entry when plugins.json turns the audit log off.
 */
public class AuditLogOffTest extends PluginTestBase {

	@Override
	protected void configure(File configDir) throws Exception {
		editPlugins("\"enableAuditLog\": true", "\"enableAuditLog\": false");
	}

	@Test
	public void noEntry() throws Exception {
		assertEquals(0, query("SELECT * FROM zauditlog").length);
	}
}
