package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The barcode scan client: its stand-in in stubs/programfiles-x86 is found through the environment
 * variable ProgramFiles(x86), which only a new process can be given, so the invocation runs in the
 * host runner as a child process, whose standard output holds one result line a command.
 */
public class BarcodeClientTest extends PluginTestBase {

	private static final File TMP = new File(System.getProperty("java.io.tmpdir"));

	/** Without the login servers' data files, so the child runner does not start them a second time. */
	@Override
	protected void configure(File configDir) throws Exception {
		Files.delete(configDir.toPath().resolve("ad-stub.ldif"));
		Files.delete(configDir.toPath().resolve("mfa-stub.json"));
	}

	@Test
	public void scanClientConsumesTheFilesSent() throws Exception {
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "hoststub.Runner", configDir.getPath(), tempDir.resolve("run").toString());
		pb.environment().put("ProgramFiles(x86)", new File("stubs/programfiles-x86").getAbsolutePath());
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		Process runner = pb.start();
		try (PrintWriter in = new PrintWriter(runner.getOutputStream(), true);
				BufferedReader out = new BufferedReader(new InputStreamReader(runner.getInputStream()))) {
			in.println("login Administrator admin WebClient 127.0.0.1");
			out.readLine();
			// the plug-in's own output (DBHelper prints the row count) stays off the runner's result lines
			in.println("rf SWXTools_OSGI_saveUserSettings {}");
			assertEquals("{\"code\":\"OK\"}", out.readLine());
			in.println("rfany swxInvokeBarcodeClient [\"/batch B\",[[\"a.txt\",\"aGk=\"],[\"b.txt\",\"aGVsbG8=\"]]]");
			String[] started = new Gson().fromJson(out.readLine(), String[].class);
			assertEquals("0", started[0]);
			String status = "1";
			for (int i = 0; i < 100 && status.equals("1"); i++) {
				Thread.sleep(50);
				in.println("rfany swxBarcodeClientStatus \"" + started[1] + "\"");
				status = out.readLine();
			}
			assertEquals("0", status);
			assertFalse(new File(TMP, started[1]).exists());
			List<String> log = Files.readAllLines(new File(TMP, "SWXScanClient.log").toPath());
			assertTrue(log.containsAll(List.of(started[1] + " /batch B: a.txt 2 bytes", started[1] + " /batch B: b.txt 5 bytes")), log.toString());
		} finally {
			runner.waitFor();
		}
	}

	@Test
	public void statusAndMissingClient() throws Exception {
		Path dir = Files.createTempDirectory(TMP.toPath(), "barcodeClient");
		Files.writeString(dir.resolve("param.txt"), "/batch");
		Files.writeString(dir.resolve("a.txt"), "a");
		assertEquals(1, status(dir.toFile().getName()));
		Files.delete(dir.resolve("a.txt"));
		assertEquals(0, status(dir.toFile().getName()));
		assertFalse(dir.toFile().exists());
		assertEquals(-1, status(dir.toFile().getName()));

		if (System.getenv("ProgramFiles(x86)") == null) {
			assertArrayEquals(new Object[] {1000, "Cannot find scan client at path: Fenvatia/SWXScanClient/SWXScanClient.exe"},
					(Object[]) AnyToObject.toObject((Any) call(admin, "swxInvokeBarcodeClient", AnyToObject.fromObject(new Object[] {"", new Object[0]}))));
		}
	}

	private int status(String dirName) throws Exception {
		return (Integer) AnyToObject.toObject((Any) call(admin, "swxBarcodeClientStatus", AnyToObject.fromObject(dirName)));
	}
}
