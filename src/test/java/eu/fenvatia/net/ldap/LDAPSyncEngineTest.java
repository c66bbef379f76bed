package eu.fenvatia.net.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvatia.net.IPrincipalObject;
import eu.fenvatia.net.PrincipalSyncHandler;

import hoststub.LoginServers;

import java.io.File;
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
		Files.copy(new File("stubs/ldapsync.xml").toPath(), config.toPath());
		List<IPrincipalObject> seen = sync(config);
		assertEquals(5, seen.size());
		assertTrue(seen.get(1) instanceof LDAPGroup && seen.get(2) instanceof LDAPUser && seen.get(4) instanceof LDAPUser);
		LDAPGroup staff = (LDAPGroup) seen.get("staff".equals(seen.get(0).getAttribute("cn")) ? 0 : 1);
		// memberUid, then the users whose gidNumber is the group's
		assertEquals("tblack", staff.getGroupMembers().get(0));
		assertTrue(staff.getGroupMembers().containsAll(List.of("jdoe", "mwhite")));

		// init saved the config with the password encrypted; it loads back
		assertTrue(Files.readString(config.toPath()).contains("<password>{DES}"));
		assertEquals("Svc#2024", LDAPSyncConfig.fromFile(config).getPasswordDecrypted());

		Files.writeString(config.toPath(), Files.readString(config.toPath()).replaceAll("\\{DES\\}[^<]*", "wrong"));
		assertEquals(0, sync(config).size());
	}

	private List<IPrincipalObject> sync(File config) throws Exception {
		List<IPrincipalObject> seen = new ArrayList<>();
		try (LoginServers servers = LoginServers.start(new File("stubs/config"))) {
			LDAPSyncEngine engine = new LDAPSyncEngine();
			engine.setConfigFile(config);
			engine.setSyncHandler(new PrincipalSyncHandler() {
				@Override
				public void handle(IPrincipalObject princip) {
					seen.add(princip);
				}
			});
			engine.init();
			engine.doSync();
			assertEquals(seen.isEmpty() ? 1 : 0, engine.getErrorsOccured());
		}
		return seen;
	}
}
