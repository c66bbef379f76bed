/*
 * Checks where the plug-in gets its LDAP config and how the HTTP client behaves on a failed
 * download. The first test serves ldap.json from a local HTTP server that records every path asked
 * for, points a repository document's URL at it, and loads the config once from that download and
 * once after the download fails. The plug-in's static currentConfig is set to null through
 * reflection before each load and in the finally block, so no config from one step or test carries
 * over. The second test answers from a raw socket to see whether the client closes its connection.
 */
package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import de.elo.ix.client.DocVersion;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;

import eu.fenvatia.net.http.WebClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * ldap.json in the repository (folder _ALL of the administration folder) as a document with a URL
 * and no file data: the plug-in downloads it (WebClient), here from a local HTTP server.
 */
public class LdapConfigDownloadTest extends PluginTestBase {

	@Test
	public void ldapJsonFromRepositoryUrl() throws Exception {
		List<String> asked = new ArrayList<>();
		// Port 0 lets the system choose a free port; the URLs below read it back from
		// getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			asked.add(ex.getRequestURI().getPath());
			// Only /ldap.json has content; any other path gets 404, and length -1 tells the server
			// that no response body follows.
			byte[] data = ex.getRequestURI().getPath().equals("/ldap.json") ? ldap("web").getBytes(StandardCharsets.UTF_8) : new byte[0];
			ex.sendResponseHeaders(data.length > 0 ? 200 : 404, data.length > 0 ? data.length : -1);
			ex.getResponseBody().write(data);
			ex.close();
		});
		server.start();
		// Static field, so set is called with a null instance.
		Field current = LDAPConfigTools.class.getDeclaredField("currentConfig");
		current.setAccessible(true);
		try {
			Sord sord = admin.ix().createSord("FSPATH[(E10E1000-E100-E100-E100-E10E10E10E12)]:/_ALL", "0", SordC.mbAll);
			sord.setName("ldap.json");
			sord.setDocVersion(new DocVersion());
			// The document version carries only this URL, so the config must come through the
			// download.
			sord.getDocVersion().setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/ldap.json");
			sord.setId(admin.ix().checkinSord(sord, SordC.mbAll, LockC.NO));
			current.set(null, null);
			LDAPConfigResult res = LDAPConfigTools.getLdapConfig(configDir.getPath(), activator);
			// Source and first domain name are joined so one assert checks both, giving
			// "Repository web".
			assertEquals("Repository web", res.getSource() + " " + res.getLdapConfig().getDomains().get(0).getName());
			assertEquals("web", res.getSyncConfig().getDomains().get(0).getName());

			// a failed download falls back to ldap.json of the config dir
			Files.writeString(new File(configDir, "ldap.json").toPath(), ldap("file"));
			// The one "ldap" in the URL is the path, so it becomes /gone.json, which the server
			// answers with 404.
			sord.getDocVersion().setUrl(sord.getDocVersion().getUrl().replace("ldap", "gone"));
			admin.ix().checkinSord(sord, SordC.mbAll, LockC.NO);
			current.set(null, null);
			res = LDAPConfigTools.getLdapConfig(configDir.getPath(), activator);
			assertEquals("File file", res.getSource() + " " + res.getLdapConfig().getDomains().get(0).getName());
			// One request for each load: the first download and the failed one, in that order.
			assertEquals(List.of("/ldap.json", "/gone.json"), asked);

			// one client that accepts all certificates downloads twice in a row
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ldap.json";
			try (WebClient wc = new WebClient()) {
				wc.setAcceptAllCertificates(true);
				// Both calls must return the full body, so the second use of the same client is
				// checked too.
				assertEquals(ldap("web") + ldap("web"), wc.downloadString(url) + wc.downloadString(url));
			}
		} finally {
			current.set(null, null);
			server.stop(0);
		}
	}

	@Test
	public void failedDownloadClosesItsConnection() throws Exception {
		// Backlog 1 on loopback with a free port; only one connection is expected.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			CompletableFuture<Integer> closed = CompletableFuture.supplyAsync(() -> {
				try (Socket s = listener.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					// Reads the request headers up to the blank line that ends them before
					// answering.
					while (!in.readLine().isEmpty()) {
					}
					// A complete 404 with an empty body, so the client has a whole response to
					// reject.
					s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					// Bounds the wait for the close to five seconds; a timeout throws an
					// IOException and yields -2.
					s.setSoTimeout(5000);
					return in.read(); // -1 once the client has closed the connection
				} catch (IOException e) {
					return -2;
				}
			});
			try (WebClient wc = new WebClient()) {
				assertThrows(Exception.class, () -> wc.downloadString("http://127.0.0.1:" + listener.getLocalPort() + "/gone.json"));
			}
			// -1 means the client closed the connection after the failure; -2 stands for any
			// socket error, including the timeout.
			assertEquals(-1, closed.get());
		}
	}

	/**
	 * One domain whose name tells the two sources apart: "web" for the download, "file" for the
	 * config dir.
	 */
	private static String ldap(String domain) {
		return "{\"domains\": [{\"name\": \"" + domain + "\", \"domainPrefix\": \"EX\", \"servers\": [{\"ldapUrl\": \"ldap://127.0.0.1:10389\"}]}]}";
	}
}
