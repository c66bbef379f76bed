/*
 * Checks the settings files under fenvatia/Settings, the functional roles defined in one of them,
 * the in-memory file cache and the named locks. configure writes two settings files before the
 * plugin starts; its cache loads them on a scan thread, so the first test polls hasFile before
 * using them. Most checks go through plugin calls as the admin session, with arguments and results
 * converted between Any and plain objects by any. Two tests build a GlobalSettingsCache or
 * LockManager directly and shut it down in finally, so its thread ends even when an assertion
 * fails.
 */
package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import byps.RemoteException;

import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.CheckinUsersC;
import de.elo.ix.client.LockC;

import eu.fenvatia.elo.ix.helperplugins.structures.GlobalSettingsCache;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Settings files of fenvatia/Settings and the functional roles in them, the file cache and the
 * named locks.
 */
public class SettingsCacheLocksTest extends PluginTestBase {

	@Override
	protected void configure(File configDir) throws Exception {
		// Files.writeString does not create directories, so fenvatia/Settings must already exist
		// under configDir.
		File dir = new File(configDir, "fenvatia/Settings");
		// Admins matches groups by the regex; Staff has userGroupExclude set, which gives the role
		// to users whose groups do not match its regex.
		Files.writeString(new File(dir, "functionalRoles.json").toPath(), "{\"functionalRoles\": ["
				+ "{\"name\": \"Admins\", \"userGroupRegex\": \"^administrators$\"},"
				+ "{\"name\": \"Staff\", \"userGroupRegex\": \"Administrators\", \"userGroupExclude\": true}]}");
		// The trailing newline lets the raw read below be compared with the exact file text.
		Files.writeString(new File(dir, "Main.json").toPath(), "{\"title\": \"Main\", \"limits\": {\"max\": 3}}\n");
	}

	@Test
	public void settingsAndFunctionalRoles() throws Exception {
		// Waits at most 100 × 50 ms = 5 s for the scan thread; after that the test goes on, and
		// the assertions fail if the file is still missing.
		for (int i = 0; i < 100 && !activator.getSettingsCache().hasFile("functionalRoles"); i++) {
			Thread.sleep(50);
		}
		// The name matches Main.json regardless of case; the parsed and re-written JSON drops the
		// spacing and turns 3 into 3.0.
		assertEquals("{\"title\":\"Main\",\"limits\":{\"max\":3.0}}", call(admin, "SWXTools_OSGI_getGlobalSettings", "main"));
		assertEquals("{\"title\": \"Main\", \"limits\": {\"max\": 3}}\n",
				call(admin, "SWXTools_OSGI_getGlobalSettings", "{\"fileName\": \"Main\", \"raw\": true}"));
		assertEquals("Unknown config file Other", assertThrows(RemoteException.class,
				() -> call(admin, "SWXTools_OSGI_getGlobalSettings", "Other")).getMessage());

		// Bob is in no group: not an admin, but staff (the excluding role)
		admin.ix().checkinUser(admin.ix().createUser("Bob"), CheckinUsersC.NEW_USER, LockC.NO);
		// The Admins regex is lower-case yet matches the Administrators group, so group matching
		// ignores case; whitespace is removed so the comparison does not depend on formatting. The
		// admin's group matches Staff's regex, and Staff excludes it.
		assertEquals("[{\"name\":\"Admins\",\"userGroupRegex\":\"^administrators$\",\"userGroupExclude\":false}]",
				((String) call(admin, "SWXTools_OSGI_getUserFunctionalRoles", "{}")).replaceAll("\\s", ""));
		assertEquals("[{\"name\":\"Staff\",\"userGroupRegex\":\"Administrators\",\"userGroupExclude\":true}]",
				((String) call(admin, "SWXTools_OSGI_getUserFunctionalRoles", "{\"userName\": \"Bob\"}")).replaceAll("\\s", ""));
		// Role names are compared regardless of case.
		assertEquals("true", call(admin, "SWXTools_OSGI_hasFunctionalRole", "{\"roleName\": \"admins\"}"));
		assertEquals("false", call(admin, "SWXTools_OSGI_hasFunctionalRole", "{\"userName\": \"Bob\", \"roleName\": \"Admins\"}"));
		// Without a roleName the answer is false.
		assertEquals("false", call(admin, "SWXTools_OSGI_hasFunctionalRole", "{}"));
		// a user name of null is no user name: the roles of the caller
		assertEquals("true", call(admin, "SWXTools_OSGI_hasFunctionalRole", "{\"userName\": null, \"roleName\": \"admins\"}"));
	}

	@Test
	public void settingsReadWhileScanned() throws Exception {
		File dir = tempDir.resolve("settings").toFile();
		dir.mkdir();
		for (int i = 0; i < 300; i++) {
			Files.writeString(new File(dir, "s" + i + ".json").toPath(), "{\"n\": " + i + "}");
		}
		// The constructor starts the scan of the 300 files; each key that getFiles already lists
		// must also be found by hasFile while the scan is still running.
		GlobalSettingsCache cache = new GlobalSettingsCache(dir);
		try {
			// read the settings while the scan thread loads them
			long end = System.currentTimeMillis() + 20000;
			while (cache.getFiles().size() < 300) {
				assertTrue(System.currentTimeMillis() < end, "settings not loaded");
				for (String key : cache.getFiles().keySet()) {
					assertTrue(cache.hasFile(key), key);
				}
			}
		} finally {
			// Stops the scan thread even when the deadline assertion fails.
			cache.shutdown();
		}
	}

	@Test
	public void fileCache() throws Exception {
		// The argument is a flat list of name and bytes pairs; the result counts the entries
		// stored, here 2.
		assertEquals(2, any("SWXTools_OSGI_updateFileCacheEntry", new Object[] {"a.txt", "hello".getBytes(), "b.bin", new byte[] {1, 2}}));
		// A.TXT replaces a.txt because names ignore case; the pair whose name is the number 7 is
		// not counted, so the result is 1.
		assertEquals(1, any("SWXTools_OSGI_updateFileCacheEntry", new Object[] {"A.TXT", "hi".getBytes(), 7, new byte[1]}));
		String entries = (String) call(admin, "SWXTools_OSGI_getFileCacheEntries", "");
		// The replaced entry is listed under its new spelling with the size of hi, 2 bytes.
		assertTrue(entries.matches("\\{\"result\":\\[\\{\"size\":2,\"name\":\"A.TXT\",\"lastModified\":\\d+},\\{\"size\":2,\"name\":\"b.bin\",.*"), entries);
		assertArrayEquals("hi".getBytes(), (byte[]) any("SWXTools_OSGI_getFileCacheEntry", "a.TXT"));
		assertNull(any("SWXTools_OSGI_getFileCacheEntry", "c.txt"));

		// one session adds entries while another reads the cache
		Thread writer = new Thread(() -> {
			// Checked exceptions cannot leave a Runnable, so they are wrapped; such an exception
			// ends only the writer thread, and the missing f1999 entry then fails the last
			// assertion.
			for (int i = 0; i < 2000; i++) {
				try {
					any("SWXTools_OSGI_updateFileCacheEntry", new Object[] {"f" + i, new byte[1]});
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		writer.start();
		// Reads run in this thread while the writer is busy, so a read that breaks under
		// concurrent writes fails the test here.
		while (writer.isAlive()) {
			assertNull(any("SWXTools_OSGI_getFileCacheEntry", "c.txt"));
			call(admin, "SWXTools_OSGI_getFileCacheEntries", "");
		}
		writer.join();
		assertArrayEquals(new byte[1], (byte[]) any("SWXTools_OSGI_getFileCacheEntry", "f1999"));
	}

	@Test
	public void locks() throws Exception {
		// Returns the id of the new lock.
		String id = (String) any("SWXTools_OSGI_acquireLock", new Object[] {"invoice-4711", "Administrator"});
		assertEquals("Lock invoice-4711 is already acquired by user Administrator",
				assertThrows(RemoteException.class, () -> any("SWXTools_OSGI_acquireLock", new Object[] {"invoice-4711", "Bob"})).getMessage());
		// The same owner, spelled in a different case, gets the same id back instead of an error.
		assertEquals(id, any("SWXTools_OSGI_acquireLock", new Object[] {"invoice-4711", "administrator"}));
		assertEquals("OK", any("SWXTools_OSGI_releaseLock", id));
		// The id is no longer held, so a second release fails.
		assertThrows(RemoteException.class, () -> any("SWXTools_OSGI_releaseLock", id));
		// After the release another user can take the lock, and the id is the same as before.
		assertEquals(id, any("SWXTools_OSGI_acquireLock", new Object[] {"invoice-4711", "Bob"}));
	}

	@Test
	public void unusedLockExpires() throws Exception {
		// The lock is taken and then left untouched for 1100 ms before start, so it has aged
		// before the manager starts its work.
		LockManager locks = new LockManager(1);
		locks.acquireLock("k", "Administrator");
		Thread.sleep(1100);
		locks.start();
		try {
			// Tries up to 41 times, 50 ms apart; a LockException means the lock has not yet
			// expired.
			for (int i = 0; ; i++) {
				try {
					assertEquals("Bob", locks.acquireLock("k", "Bob").getUserName());
					break;
				} catch (LockException ex) {
					assertTrue(i < 40, "lock did not expire");
					Thread.sleep(50);
				}
			}
		} finally {
			locks.shutdown();
		}
	}

	/**
	 * Any has no direct form for plain arrays and byte arrays, so arguments are converted with
	 * fromObject and results back with toObject.
	 */
	private Object any(String name, Object arg) throws Exception {
		return AnyToObject.toObject((Any) call(admin, name, AnyToObject.fromObject(arg)));
	}
}
