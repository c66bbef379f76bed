/*
 * Holds process-wide static settings: config and data directories, index server details and the
 * connection factory. It also builds the plugin version string. getInternalBuildVersion appends
 * the code archive's modification time, which refreshModDate computes once. getIxOpt resolves
 * IXCONF options, preferring an instance-specific key over the global one.
 */
package eu.fenvatia.elo.ix.helperplugins;

import de.elo.ix.client.IXConnFactory;
import de.elo.ix.client.KeyValue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalValues {
	private static Logger log = LoggerFactory.getLogger(GlobalValues.class);
	
	public static String WebappConfigDir = null;
	public static String WebappDataDir = null;
	public static String InternalBuildVersion = "12.0.107";
	public static String DateVersion = null;
	public static boolean DateChecked = false;
	public static String IndexServerVersion = null;
	public static String IndexServerInstanceName = null;
	public static Integer IndexServerMajorVersion = null;
	public static Properties IndexServerProps = null;
	public static IXConnFactory ConnFactory = null;
	
	
	/**
	 * Initializes the class using the plugin version
	 * @param pluginVersion
	 */
	public static void init(String pluginVersion) {
		// A null or blank version keeps the current value, initially the built-in default.
		if (!TextUtils.isBlank(pluginVersion))  {
			InternalBuildVersion = pluginVersion;
		} else {
			if (log.isInfoEnabled()) log.info("Cannot get the instance of the bundle");
		}
	}
	
	//Gets the current Mod-Date
	public static synchronized void refreshModDate() {
		// Because the method is synchronized and sets this flag, it runs at most once per process.
		if (DateChecked) return;
		try {
			// The path of the jar or directory that contains IXServerEventsImpl.
			Path codePath = new File(IXServerEventsImpl.class.getProtectionDomain().getCodeSource().getLocation().getPath()).toPath();
			
			BasicFileAttributes basicAttr = Files.readAttributes(codePath, BasicFileAttributes.class);
			Date dat = Date.from(basicAttr.lastModifiedTime().toInstant());
			// Two digits each for year, month, day, hour and minute, so ten digits in all.
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
			DateVersion = sdf.format(dat);
		} catch (Exception ex) {
		}
		DateChecked = true;
	}
	
	
	/**
	 * Gets an IXCONF opt for this instance
	 * @param optName Name of the opt
	 * @param kv kv array from IXCONF
	 * @return
	 */
	public static String getIxOpt(String optName, KeyValue[] kv) {
		String allInstance = "[_ALL]";
		// A null instance name yields the key prefix "[null]".
		String ixInstance = "[" + IndexServerInstanceName + "]";
		KeyValue found = null;
		String ret = null;
		
		//check, if IXCONF is different per instance name OR a global override happend
		ArrayList<String> possibleInstanceNames = new ArrayList<String>();
		possibleInstanceNames.add(ixInstance);
		possibleInstanceNames.add(allInstance);
		for (String instanceName : possibleInstanceNames) {
			// Keys look like "[instance]optName" and are compared case-insensitively. An instance
			// key found here stops the search before "[_ALL]" is tried.
			String keyName = instanceName + optName;
			// A null kv array throws a NullPointerException here.
			for (KeyValue kvItem : kv) {
				if (kvItem.getKey().equalsIgnoreCase(keyName)) {
					found = kvItem;
					break;
				}
			}
			
			if (found != null) break;
		}
		
		if (found != null) {
			ret = found.getValue();
		}
		
		// Null when neither key exists.
		return ret;
	}
	
	/**
	 * Returns the internal build version
	 * @return
	 */
	public static String getInternalBuildVersion() {
		String ret = InternalBuildVersion;
		
		if (!DateChecked) {
			refreshModDate();
		}
		
		if (DateVersion != null) {
			// For example, "12.0.107" plus "." plus the ten timestamp digits.
			ret += "." + DateVersion;
		}
		return ret;
	}
	
	
}
