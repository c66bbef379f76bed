package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * A login writes no audit log entry when plugins.json turns the audit log off.
 */
public class AuditLogOffTest extends PluginTestBase {

	@Override
	protected void configure(File configDir) throws Exception {
		Path config = configDir.toPath().resolve("fenvatia/plugins.json");
		Files.writeString(config, Files.readString(config).replace("\"enableAuditLog\": true", "\"enableAuditLog\": false"));
	}

	@Test
	public void noEntry() throws Exception {
		assertEquals(0, query("SELECT * FROM zauditlog").length);
	}
}
