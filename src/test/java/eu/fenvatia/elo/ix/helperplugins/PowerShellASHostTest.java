/*
 * Runs the plugin's PowerShell host calls against a local PowerShellASHost whose replies repeat
 * the request it received as JSON (functionName, command, parameters, ticketId), so each assertion
 * shows what the plugin sent. configure adds two named URLs to plugins.json, starts the host with
 * the API key secret and publishes its URL and key as the system properties PSASHOST_URL and
 * PSASHOST_APIKEY. Every call goes through the base class's call as the admin session. stopASHost
 * stops the host and clears the properties after each test, so the next test's configure starts
 * from no properties.
 */
package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import byps.RemoteException;

import com.google.gson.Gson;

import hoststub.PowerShellASHost;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Calls of the PowerShell AS host (its stand-in with an API key) and its URLs from the environment
 * (system properties PSASHOST_*) and plugins.json.
 */
public class PowerShellASHostTest extends PluginTestBase {

	/**
	 * Created anew in configure for each test and stopped in stopASHost; its getUrl is the default
	 * instance URL.
	 */
	private PowerShellASHost as;

	@Override
	protected void configure(File configDir) throws Exception {
		// The replacement text starts with { itself, so the object keeps its opening brace and
		// gains powerShellASHostUrls as its first member.
		editPlugins("\\{",
				"{ \"powerShellASHostUrls\": { \"NTLM\": \"http://127.0.0.1:9/ntlm/\", \"basic\": \"http://127.0.0.1:9/basic/\" },");
		as = new PowerShellASHost(0, "secret");
		System.setProperty("PSASHOST_URL", as.getUrl());
		System.setProperty("PSASHOST_APIKEY", "secret");
	}

	/**
	 * PSASHOST_OTHER_URL is set only in callForms but is cleared after every test;
	 * PSASHOST_URL_APIKEY is cleared by hostUrls itself.
	 */
	@AfterEach
	public void stopASHost() {
		as.stop();
		System.clearProperty("PSASHOST_URL");
		System.clearProperty("PSASHOST_APIKEY");
		System.clearProperty("PSASHOST_OTHER_URL");
	}

	@Test
	public void callFunctionByName() throws Exception {
		// A plain string argument is taken as the function name, with its surrounding spaces
		// trimmed, and no command, parameters or ticket are sent.
		assertEquals("{\"functionName\":\"Get-Date\",\"command\":null,\"parameters\":null,\"ticketId\":null}",
				call(admin, "SWXTools_OSGI_callPowerShellASHost", " Get-Date "));
	}

	@Test
	public void callForms() throws Exception {
		// parameters go as the multipart part JSONPayload, the caller's ticket as header
		assertEquals("{\"functionName\":\"Get-Inventory\",\"command\":\"list\",\"parameters\":{\"site\":\"Berlin\"},\"ticketId\":\""
				+ admin.getLoginResult().getClientInfo().getTicket() + "\"}", as(
				"{\"functionName\": \"Get-Inventory\", \"command\": \"list\", \"parameters\": {\"site\": \"Berlin\"}, \"sendTicket\": true}"));
		// an async call with a JSON body, its status and its download
		String run = as("{\"functionName\": \"Export-Report\", \"async\": true, \"jsonPayload\": \"{\\\"year\\\": 2024}\"}");
		// If the reply has no restId, replaceAll leaves the whole reply unchanged, and the next
		// assertion then fails on it.
		String restId = run.replaceAll(".*\"restId\":\"([^\"]+)\".*", "$1");
		assertEquals("{\"restId\":\"" + restId + "\",\"status\":\"Running\"}", run);
		// A call with only a restId asks for the status of the earlier async run.
		assertEquals("{\"restId\":\"" + restId + "\",\"status\":\"Completed\",\"name\":\"Export-Report\"}", as("{\"restId\": \"" + restId + "\"}"));
		// Adding fileName downloads the result; here that is the request the host stored, and Gson
		// turns the payload's whole number into a double (with .0).
		assertEquals("{\"functionName\":\"Export-Report\",\"command\":null,\"parameters\":{\"year\":2024.0},\"ticketId\":null}",
				as("{\"restId\": \"" + restId + "\", \"fileName\": \"report.json\"}"));
		assertTrue(as("{\"jobName\": \"Nightly\"}").matches("\\{\"restId\":\"[-0-9a-f]+\",\"status\":\"Started\"}"));
		// a JSON body goes as UTF-8
		assertEquals("{\"functionName\":\"Get-Date\",\"command\":null,\"parameters\":{\"city\":\"M\u00fcnchen\"},\"ticketId\":null}",
				as("{\"functionName\": \"Get-Date\", \"jsonPayload\": \"{\\\"city\\\": \\\"M\u00fcnchen\\\"}\"}"));
		// a named instance without API key is refused (401)
		System.setProperty("PSASHOST_OTHER_URL", as.getUrl());
		// PSASHOST_OTHER_URL points at the same host, but no key is set for the instance named
		// other, so the host replies 401.
		assertTrue(assertThrows(RemoteException.class, () -> as("{\"hostInstance\": \"other\", \"functionName\": \"Get-Date\"}")).getMessage().contains("status 401"));
		System.clearProperty("PSASHOST_URL");
		// With PSASHOST_URL cleared, the default instance has no URL; the NTLM and basic entries
		// of plugins.json are not used for it.
		assertTrue(assertThrows(RemoteException.class, () -> as("Get-Date")).getMessage().contains("Cannot resolve host URL"));
	}

	@Test
	public void hostUrls() throws Exception {
		// Names are looked up regardless of case: ntlm finds NTLM and Basic finds basic.
		assertEquals("http://127.0.0.1:9/ntlm/", call(admin, "SWXTools_OSGI_getASHostUrl", "ntlm"));
		assertEquals("http://127.0.0.1:9/basic/", call(admin, "SWXTools_OSGI_getASHostUrl", "Basic"));
		assertNull(call(admin, "SWXTools_OSGI_getASHostUrl", "apikey"));
		// A PSASHOST_URL_<NAME> property adds a named URL; with an empty name the call returns
		// every URL as a JSON map with lower-case keys.
		System.setProperty("PSASHOST_URL_APIKEY", "http://127.0.0.1:9/key/");
		try {
			assertEquals(Map.of("apikey", "http://127.0.0.1:9/key/", "basic", "http://127.0.0.1:9/basic/", "ntlm", "http://127.0.0.1:9/ntlm/"),
					new Gson().fromJson((String) call(admin, "SWXTools_OSGI_getASHostUrl", ""), Map.class));
		} finally {
			System.clearProperty("PSASHOST_URL_APIKEY");
		}
	}

	private String as(String args) throws Exception {
		return (String) call(admin, "SWXTools_OSGI_callPowerShellASHost", args);
	}
}
