/*
 * Loads the LDAP configuration once and keeps it in a static cache. It first reads a repository
 * document at a fixed path, using either its embedded bytes or a download from its URL. Otherwise
 * it reads ldap.json, then ldap-auto.json, from the config directory. The same JSON is parsed into
 * both config objects of an LDAPConfigResult.
 */
package eu.fenvatia.elo.ix.helperplugins;

import com.google.gson.Gson;

import de.elo.ix.client.FileData;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.ldap.LdapConfig;
import de.elo.ix.client.plugin.PluginActivator;

import eu.fenvatia.net.adsi.ADSISyncConfig;
import eu.fenvatia.net.http.WebClient;

import java.io.File;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the LDAPConfig for the current instance
 *
 */
public class LDAPConfigTools {
	
	private static Logger log = LoggerFactory.getLogger(LDAPConfigTools.class);

	private static LDAPConfigResult currentConfig = null;
	
	/**
	 * Gets an LDAP config from the provider
	 * @param webappConfigDir
	 * @param act
	 * @return
	 */
	public static LDAPConfigResult getLdapConfig(String webappConfigDir, PluginActivator act) {
		// Uses the plugin's admin connection.
		IXConnection ixConnect = act.getIxConnectAdmin();
		return getLdapConfig(webappConfigDir, ixConnect);
	}
	
	/**
	 * Gets an LDAP config from the provider
	 * @param webappConfigDir
	 * @param ixConnect
	 * @return
	 */
	public static LDAPConfigResult getLdapConfig(String webappConfigDir, IXConnection ixConnect) {
		String[] configFileNames = new String[] { 
				"ldap.json", 
				"ldap-auto.json",
		};
		
		String json = null;
		Gson gson = null;
		LDAPConfigResult config = null;
		String source = null;
		
		// Once a config has loaded, later calls return it whatever arguments they pass. A failed
		// load leaves the cache null, so the next call tries again.
		if (currentConfig == null) {
		
			//First, try to get this from ELO
			if (ixConnect != null) {
				try {
					SordZ sordz = SordC.mbAll;
					
					//find ldap.json, get content / link, place into 'config'
					String path = "FSPATH[(E10E1000-E100-E100-E100-E10E10E10E12)]:/_ALL/ldap.json";
					
					// Any exception here, for example when the document does not exist, is caught
					// below, and loading falls back to the files.
					Sord sord = ixConnect.ix().checkoutSord(path, sordz, LockC.NO);
					if (sord != null) {
						if (sord.getDocVersion() != null) {
							if (sord.getDocVersion().getFileData() != null) {
								//this is solidly embedded - download it
								if (log.isInfoEnabled()) log.info("Loading through file data ...");
								
								FileData fd = sord.getDocVersion().getFileData();
								byte[] data = fd.getData();
								// The embedded content is decoded as UTF-8.
								json = new String(data, "UTF-8");
							} else {
								//only this link
								if (log.isInfoEnabled()) log.info("Loading through link ...");
								
								// try-with-resources closes the client after the download.
								try (WebClient wc = new WebClient()) {
									String url = sord.getDocVersion().getUrl();
									json = wc.downloadString(url);
				                }
							}
							source = "Repository";
							
							if (log.isInfoEnabled()) log.info("Loaded LDAP.json from repository"); 
						} else {
							// The logged flag is true when the document has no version.
							if (log.isInfoEnabled()) log.info("LDAP.json found in archive. No document content available (docVersion = " + (sord.getDocVersion() == null) + ")");
						}	
					}
				} catch (Exception ex) {
				}
			}
			
			// The files are also tried when the repository content is empty.
			if (json == null || json.length() == 0) {
				// The first existing file that reads without error wins. A read error moves on to
				// the next name.
				for (int i = 0; i < configFileNames.length; i++) {
					File file = new File(webappConfigDir, configFileNames[i]);
					if (file.isFile()) {
						try {
							if (log.isInfoEnabled()) log.info("Loading LDAP config file: " + file.toPath());
							byte[] data = Files.readAllBytes(file.toPath());
							json = new String(data, "UTF-8");
							source = "File";
							break;
						} catch (Exception ex) {
						}
					}
				}
			}
			
			// With no JSON from either source, config stays null.
			if (json != null && json.length() > 0) {
				gson = new Gson();
				config = new LDAPConfigResult();
				config.setLdapConfig(gson.fromJson(json, LdapConfig.class));
				config.setSyncConfig(ADSISyncConfig.fromJson(json));
				config.setSource(source);
			}
			
			currentConfig = config;
		}		
		return currentConfig;
		
	}
}
