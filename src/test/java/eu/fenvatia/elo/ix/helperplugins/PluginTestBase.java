package eu.fenvatia.elo.ix.helperplugins;

import de.elo.ix.client.IXConnection;
import de.elo.ix.jscript.DBConnection;

import hoststub.Host;
import hoststub.LoginServers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in as the host runner does, on a copy of the sample config dir (stubs/config) and a
 * fresh data dir: start and initialize before each test, stop after it. A test class changes the
 * config in {@link #configure(File)} and calls the plug-in as the logged-in Administrator.
 */
public abstract class PluginTestBase {

	@TempDir
	protected Path tempDir;

	protected File configDir;
	protected Host host;
	protected Activator activator;
	protected IXConnection admin;
	private LoginServers loginServers;

	@BeforeEach
	public void startPlugin() throws Exception {
		configDir = tempDir.resolve("config").toFile();
		copyDir(new File("stubs/config").toPath(), configDir.toPath());
		configure(configDir);
		File dataDir = tempDir.resolve("data").toFile();
		host = Host.open(configDir, dataDir);
		loginServers = LoginServers.start(configDir);
		activator = new Activator();
		activator.start(null);
		activator.initialize(new HashMap<>(), configDir.getPath(), dataDir.getPath());
		admin = host.login("Administrator", "admin", "WebClient", "127.0.0.1");
	}

	@AfterEach
	public void stopPlugin() throws Exception {
		activator.stop(null);
		loginServers.close();
		host.close();
	}

	/** Changes the copied config dir before the plug-in starts. */
	protected void configure(File configDir) throws Exception {
	}

	/** Replaces the first match of regex in the copied fenvatia/plugins.json (in configure). */
	protected void editPlugins(String regex, String replacement) throws IOException {
		Path plugins = configDir.toPath().resolve("fenvatia/plugins.json");
		Files.writeString(plugins, Files.readString(plugins).replaceFirst(regex, replacement));
	}

	/** Calls RF_name with a String or an Any argument as the given session. */
	protected Object call(IXConnection conn, String name, Object arg) throws Exception {
		return host.callRegisteredFunction(conn.getContext(), name, arg);
	}

	/** Rows of a query on the host database. */
	protected Object[][] query(String sql) throws Exception {
		return new DBConnection().query(sql);
	}

	private static void copyDir(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()));
			}
		}
	}
}
