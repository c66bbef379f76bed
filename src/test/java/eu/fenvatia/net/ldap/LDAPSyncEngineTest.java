/*
 * Runs LDAPSyncEngine against a local directory that LoginServers starts from stubs/config, and
 * checks which principals reach the sync handler, in what order and with which group members. A
 * second test reads one group straight through OpenLDAPConnection. A third saves a config subclass
 * with more kinds of properties and reads it back through XMLSerializer. The sync helper calls
 * init before doSync on each run.
 */
package eu.fenvatia.net.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvatia.net.IPrincipalObject;
import eu.fenvatia.net.PrincipalSyncHandler;
import eu.fenvatia.net.ldap.openldap.OpenLDAPConnection;
import eu.fenvatia.serialization.xml.XMLArray;
import eu.fenvatia.serialization.xml.XMLIgnore;
import eu.fenvatia.serialization.xml.XMLSerializer;

import hoststub.LoginServers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LDAP principal sync with the sample sync config (stubs/ldapsync.xml) against the directory
 * stand-in of stubs/config, as the example caller (hoststub.LdapSyncExample) runs it.
 */
public class LDAPSyncEngineTest {

	@TempDir
	Path tempDir;

	@Test
	public void syncHandsGroupsThenUsers() throws Exception {
		File config = tempDir.resolve("ldapsync.xml").toFile();
		// Copying the sample into the temp folder keeps stubs/ldapsync.xml unchanged, because this
		// test later overwrites the config file.
		Files.copy(new File("stubs/ldapsync.xml").toPath(), config.toPath());
		List<IPrincipalObject> seen = sync(config);
		assertEquals(5, seen.size());
		// Index 0 is not type-checked here, because the next line accepts staff at either index 0
		// or 1.
		assertTrue(seen.get(1) instanceof LDAPGroup && seen.get(2) instanceof LDAPUser && seen.get(4) instanceof LDAPUser);
		// If entry 0 has cn "staff", it is used; otherwise entry 1 is, so the two groups may
		// arrive in either order.
		LDAPGroup staff = (LDAPGroup) seen.get("staff".equals(seen.get(0).getAttribute("cn")) ? 0 : 1);
		// memberUid, then the users whose gidNumber is the group's
		assertEquals("tblack", staff.getGroupMembers().get(0));
		// containsAll leaves the order of the gidNumber-matched users open; only tblack's first
		// place is fixed.
		assertTrue(staff.getGroupMembers().containsAll(List.of("jdoe", "mwhite")));

		// init saved the config with the password encrypted; it loads back
		assertTrue(Files.readString(config.toPath()).contains("<password>{DES}"));
		// Reading the saved file back must decrypt the password to the plain value that the other
		// test logs in with.
		assertEquals("Svc#2024", LDAPSyncConfig.fromFile(config).getPasswordDecrypted());

		// The regex replaces "{DES}" and everything up to the next '<' with the text wrong, so the
		// stored password is no longer the encrypted one. The sync then hands over nothing, and
		// the helper expects exactly one error.
		Files.writeString(config.toPath(), Files.readString(config.toPath()).replaceAll("\\{DES\\}[^<]*", "wrong"));
		assertEquals(0, sync(config).size());
	}

	@Test
	public void singleGroupWithMembers() throws Exception {
		try (LoginServers servers = LoginServers.start(new File("stubs/config"))) {
			OpenLDAPConnection connection = new OpenLDAPConnection();
			connection.setLdapURL("ldap://127.0.0.1:10389");
			connection.setUserName("cn=ELO Service,ou=Users,dc=example,dc=local");
			connection.setPassword("Svc#2024");
			LDAPFilter filter = new LDAPFilter();
			filter.setType(FilterType.DistinguishedName);
			filter.setFilterString("cn=staff,ou=Groups,dc=example,dc=local");
			// Here the expected member list is only tblack, whereas the synced staff group also
			// lists jdoe and mwhite.
			filter.setGroupRecursionLevels(1);
			LDAPGroup staff = (LDAPGroup) connection.getSingleObject(filter);
			// The list prints through its toString, so a single member gives "staff [tblack]".
			assertEquals("staff [tblack]", staff.getAttribute("cn") + " " + staff.getGroupMembers());
		}
	}

	/** A sync config with more kinds of properties than the sample's. */
	public static class MoreConfig extends LDAPSyncConfig {
		private short port = 389;
		private char separator = ';';
		/**
		 * The round-trip test never sets groups or hosts, so the values read back are compared
		 * against these defaults after a save and load.
		 */
		private List<List<String>> groups = List.of(List.of("staff", "finance"), List.of("sales"));
		private List<String> hosts = List.of("dc1", "dc2");
		public short getPort() { return port; }
		public void setPort(short port) { this.port = port; }
		public char getSeparator() { return separator; }
		public void setSeparator(char separator) { this.separator = separator; }
		public List<List<String>> getGroups() { return groups; }
		public void setGroups(List<List<String>> groups) { this.groups = groups; }
		/**
		 * The getter is named hosts but the setter servers; the saved XML must contain a servers
		 * element.
		 */
		@XMLArray("servers")
		public List<String> getHosts() { return hosts; }
		public void setServers(List<String> hosts) { this.hosts = hosts; }
		/**
		 * There is no setter, so this list is only written; it holds a String and an enum, and the
		 * saved XML must show both as text.
		 */
		@SuppressWarnings("rawtypes")
		public List getAttributes() { return List.of("uid", FilterType.DistinguishedName); }
		/**
		 * Marked to be left out of the XML; the test never calls it.
		 */
		@XMLIgnore
		public String getServerHost() { return getServerURL().substring(7); }
	}

	@Test
	public void configSavedAndRead() throws Exception {
		File config = tempDir.resolve("more.xml").toFile();
		MoreConfig saved = new MoreConfig();
		saved.setPort((short) 636);
		saved.setSeparator(',');
		saved.saveTo(config);
		String xml = Files.readString(config.toPath());
		// The XML itself is the failure message, so a failed check prints the saved file.
		assertTrue(xml.contains("<servers>") && xml.contains(">uid</") && xml.contains(">DistinguishedName</"), xml);
		MoreConfig read = (MoreConfig) XMLSerializer.deserialize(new FileInputStream(config), MoreConfig.class);
		// The short 636 widens to int for the comparison.
		assertEquals(636, read.getPort());
		assertEquals(',', read.getSeparator());
		assertEquals(List.of(List.of("staff", "finance"), List.of("sales")), read.getGroups());
		assertEquals(List.of("dc1", "dc2"), read.getHosts());
	}

	private List<IPrincipalObject> sync(File config) throws Exception {
		List<IPrincipalObject> seen = new ArrayList<>();
		// The servers start anew on each call and close before the list is returned.
		try (LoginServers servers = LoginServers.start(new File("stubs/config"))) {
			LDAPSyncEngine engine = new LDAPSyncEngine();
			engine.setConfigFile(config);
			// Principals are appended in the order the engine hands them over.
			engine.setSyncHandler(new PrincipalSyncHandler() {
				@Override
				public void handle(IPrincipalObject princip) {
					seen.add(princip);
				}
			});
			engine.init();
			engine.doSync();
			// One error is expected exactly when nothing was handled, as in the wrong-password
			// run; otherwise none.
			assertEquals(seen.isEmpty() ? 1 : 0, engine.getErrorsOccured());
		}
		return seen;
	}
}
