/*
 * Calls the plug-in's registered functions as Administrator and checks what they return: the
 * function catalogue, parameter samples, build version, the test and stage functions, and the
 * listing and replacing of plug-in JARs. The plug-in directories come from eloixopt rows, which
 * setOpt writes straight into the host database before each call. plugins fills temp dirs with
 * one-byte files. update calls the JAR update function with a name and data, or with data alone.
 */
package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.jscript.DBConnection;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The plug-in's own functions: its catalogue and version, the test functions, the plug-in JARs of
 * the eloixopt plug-in dirs, and the stage of the sample config (stagesConfig.json).
 */
public class PluginFunctionsTest extends PluginTestBase {

	@Test
	public void catalogueVersionAndTestFunctions() throws Exception {
		// getFunctions lists RF_SWXTools_OSGI_getFunctions but not RF_SWXTools_getWorkflows, which
		// still shows up in getFunctionNames.
		List<Object> fns = Arrays.asList((Object[]) AnyToObject.toObject((Any) call(admin, "SWXTools_OSGI_getFunctions", AnyToObject.fromObject(null))));
		assertTrue(fns.contains("RF_SWXTools_OSGI_getFunctions") && !fns.contains("RF_SWXTools_getWorkflows"), fns.toString());
		String names = (String) call(admin, "SWXTools_OSGI_getFunctionNames", "");
		assertTrue(names.contains("{\"name\":\"RF_SWXTools_getWorkflows\",\"returnType\":\"de.elo.ix.client.Any\"}"), names);
		assertTrue(names.contains("{\"name\":\"RF_SWXTools_OSGI_testFunctionString\",\"returnType\":\"java.lang.String\"}"), names);
		// Samples exist for a known function and for findSords; any other name gets a sample with
		// an empty result.
		assertTrue(((String) call(admin, "SWXTools_OSGI_getFunctionParameterSamples", "RF_SWXTools_OSGI_callPowerShellASHost")).contains("\"functionName\": null"));
		assertTrue(((String) call(admin, "SWXTools_OSGI_getFunctionParameterSamples", "findSords")).contains("\"maxResults\": 5000"));
		assertTrue(((String) call(admin, "SWXTools_OSGI_getFunctionParameterSamples", "other")).contains("\"result\": []"));
		// Four-part version whose last part has exactly ten digits.
		assertTrue(((String) call(admin, "SWXTools_OSGI_getPluginBuildVersion", "")).matches("12\\.0\\.107\\.\\d{10}"));
		assertEquals("TEST", AnyToObject.toObject((Any) call(admin, "SWXTools_OSGI_testFunction", AnyToObject.fromObject(null))));
		assertEquals("test", call(admin, "SWXTools_OSGI_testFunctionString", ""));
		// stagesConfig.json: TEST of DEV, TEST, PROD
		assertEquals("false", call(admin, "SWXTools_OSGI_isProductionStage", ""));
		assertEquals("{\"code\":\"True\"}", call(admin, "SWXTools_OSGI_isDevelopmentStage", "{}"));
		assertEquals("true", call(admin, "SWXTools_OSGI_isInstalled", ""));
	}

	@Test
	public void pluginJarNamesAndUpdate() throws Exception {
		// Only the exact plug-in name with a .jar ending matches: the longer name xy and the .txt
		// file are left out.
		File dir = plugins("a", "eu.fenvatia.x_1.0.jar", "eu.fenvatia.xy_1.0.jar", "eu.fenvatia.x_1.0.txt");
		setOpt("ix-sample", dir.getPath());
		assertEquals("{\"result\":[\"eu.fenvatia.x_1.0.jar\"],\"detail\":\"" + dir.getPath() + "\",\"code\":\"OK\"}",
				call(admin, "SWXTools_OSGI_getPluginJARNames", "{\"name\":\"eu.fenvatia.x\"}"));
		// These four bytes are the ZIP local header signature.
		byte[] jar = {'P', 'K', 3, 4};
		// The update is named 2.0, yet its bytes replace the existing 1.0 file, which keeps its
		// name.
		assertEquals("{\"success\":true}", update("eu.fenvatia.x_2.0.jar", jar));
		assertArrayEquals(jar, Files.readAllBytes(new File(dir, "eu.fenvatia.x_1.0.jar").toPath()));

		// a user who is no administrator updates no plug-in
		new DBConnection().update("INSERT INTO eloam.userdata (userid, username, userguid, usertype, pwd) VALUES (20, 'jdoe', '(20)', 1, 'pw')");
		assertEquals("{\"success\":false,\"message\":\"Only an administrator may update plugin JAR files\"}", AnyToObject.toObject((Any) call(host.login("jdoe", "pw", "WebClient", "127.0.0.1"),
				"SWXTools_OSGI_updatePluginJAR", AnyToObject.fromObject(new Object[] {"eu.fenvatia.x_3.0.jar", new byte[1]}))));
		// The refused update left the file as the administrator's update wrote it.
		assertArrayEquals(jar, Files.readAllBytes(new File(dir, "eu.fenvatia.x_1.0.jar").toPath()));
	}

	@Test
	public void pluginDirRules() throws Exception {
		File a = plugins("a", "eu.fenvatia.x_1.0.jar");
		File b = plugins("b", "eu.fenvatia.x_1.0.jar", "eu.fenvatia.x_1.1.jar");
		// a single other IX option is no plug-in dir
		new DBConnection().update("DELETE FROM eloixopt");
		setOpt("_ALL", null);
		assertEquals("{\"result\":[],\"code\":\"OK\"}", call(admin, "SWXTools_OSGI_getPluginJARNames", "{\"name\":\"eu.fenvatia.x\"}"));
		// [_ALL] when the instance has none
		setOpt("_ALL", "missing;" + b.getPath());
		assertEquals("{\"success\":false,\"message\":\"JAR file eu.fenvatia.x is not unique. Please clean up OSGI plugin directories manually.\"}",
				update("eu.fenvatia.x_2.0.jar", new byte[1]));
		// the instance's own option before [_ALL]; the first dir of the list that holds the plug-in
		setOpt("ix-sample", a.getPath() + ";" + b.getPath());
		assertEquals("{\"result\":[\"eu.fenvatia.x_1.0.jar\"],\"detail\":\"" + a.getPath() + "\",\"code\":\"OK\"}",
				call(admin, "SWXTools_OSGI_getPluginJARNames", "{\"name\":\"eu.fenvatia.x\"}"));
		// An unknown plug-in name fails without a message.
		assertEquals("{\"success\":false}", update("other_1.0.jar", new byte[1]));
		// Data without a name gets a message that arguments are missing.
		assertTrue(update(null, new byte[1]).contains("have not been specified"));
	}

	private String update(String name, byte[] data) throws Exception {
		// A null name sends the data as the only argument.
		Object[] args = name == null ? new Object[] {data} : new Object[] {name, data};
		return (String) AnyToObject.toObject((Any) call(admin, "SWXTools_OSGI_updatePluginJAR", AnyToObject.fromObject(args)));
	}

	private File plugins(String name, String... files) throws Exception {
		// Each test gets its own dirs under tempDir; every file holds a single zero byte.
		File dir = tempDir.resolve(name).toFile();
		dir.mkdirs();
		for (String f : files) {
			Files.write(new File(dir, f).toPath(), new byte[] {0});
		}
		return dir;
	}

	/** Replaces the eloixopt options by osgiPluginDirectories of the instance (value null: another option). */
	private void setOpt(String instance, String dirs) throws Exception {
		// Deletes the instance's rows and inserts exactly one, either osgiPluginDirectories with
		// the dir list or, when dirs is null, ixEloAccount, so that the instance has an option but
		// no plug-in dir.
		try (Connection c = new DBConnection().open();
				PreparedStatement del = c.prepareStatement("DELETE FROM eloixopt WHERE optinst = ?");
				PreparedStatement ins = c.prepareStatement("INSERT INTO eloixopt (optinst, optname, optval) VALUES (?, ?, ?)")) {
			del.setString(1, instance);
			del.executeUpdate();
			ins.setString(1, instance);
			ins.setString(2, dirs == null ? "ixEloAccount" : "osgiPluginDirectories");
			ins.setString(3, dirs == null ? "service" : dirs);
			ins.executeUpdate();
		}
	}
}
