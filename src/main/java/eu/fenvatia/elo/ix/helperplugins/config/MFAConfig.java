/*
 * Holds the settings for a multi-factor authentication server connection, plus a flag to switch it
 * on or off. The settings are read from a JSON file through Gson and otherwise reached through
 * plain getters and setters. Because a no-argument constructor exists, Gson starts from the field
 * initializers, so keys missing from the file keep those defaults.
 */
package eu.fenvatia.elo.ix.helperplugins.config;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MFAConfig {
	private String serverURL = "http://localhost/Temporary_Listen_Addresses/NovoMFAServer/";	
	private String userPrefix = "mfa-";
	private String userName;
	private String password;
	private boolean enabled = true;
	private String forceMFAUserGroup = "Z_MFA_Force";

	public MFAConfig() {
		
	}

	public String getServerURL() {
		return this.serverURL;
	}
	
	public void setServerURL(String mfaServerURL) {
		this.serverURL = mfaServerURL;
	}
	
	public String getUserPrefix() {
		return userPrefix;
	}

	public void setUserPrefix(String userPrefix) {
		this.userPrefix = userPrefix;
	}

	/**
	 * Reads the whole file, decodes it as UTF-8 and maps matching JSON keys onto fields. An empty
	 * file yields null rather than a config.
	 */
	public static MFAConfig fromFile(File file) throws IOException {
		Gson gson = new Gson();
		byte[] data = Files.readAllBytes(file.toPath());
		String json = new String(data, "UTF-8");
		return gson.fromJson(json, MFAConfig.class);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getForceMFAUserGroup() {
		return forceMFAUserGroup;
	}

	public void setForceMFAUserGroup(String forceMFAUserGroup) {
		this.forceMFAUserGroup = forceMFAUserGroup;
	}
	
	
	
}
