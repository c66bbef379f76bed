/*
 * Checks that, without stagesConfig.json, the stage functions read the stage list and the current
 * stage from text files ending in CRLF or LF. They answer in plain text for a non-JSON argument,
 * and as a JSON object with a code for a JSON argument, whatever its spacing.
 */
package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The stage from stages.txt and currentStage.txt, as an editor saves them (with line ends).
 */
public class StagesTextTest extends PluginTestBase {

	@Override
	protected void configure(File configDir) throws Exception {
		File dir = new File(configDir, "fenvatia");
		// Deleting the JSON config leaves the two text files as the only place the stage can come
		// from.
		Files.delete(new File(dir, "stagesConfig.json").toPath());
		Files.writeString(new File(dir, "stages.txt").toPath(), "DEV, TEST,PROD\r\n");
		Files.writeString(new File(dir, "currentStage.txt").toPath(), "PROD\n");
	}

	@Test
	public void stageFromTextFiles() throws Exception {
		assertEquals("PROD", call(admin, "SWXTools_OSGI_getStageName", ""));
		assertEquals("{\"code\":\"OK\",\"result\":\"PROD\"}", call(admin, "SWXTools_OSGI_getStageName", "{}"));
		assertEquals("true", call(admin, "SWXTools_OSGI_isProductionStage", "x"));
		assertEquals("{\"code\":\"False\"}", call(admin, "SWXTools_OSGI_isDevelopmentStage", "{}"));
		assertEquals("{\"code\":\"True\"}", call(admin, "SWXTools_OSGI_isInstalled", "{ }"));
	}
}
