/*
 * Holds the plugin switches, table names, workflow start entries and lookup maps, and converts
 * them to and from JSON with Gson. fromFile reads a file, parses it through fromJson and remembers
 * the file. save writes the pretty-printed toJson output to whatever file it is given. Collections
 * are handed out as live references, so callers can change the config in place before saving.
 */
package eu.fenvatia.elo.ix.helperplugins.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.fenvatia.elo.ix.helperplugins.WorkflowStartEntry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeMap;

public class SWXPluginsConfig {

	private boolean enableAuditLog = false;
	private boolean enableUserDirectory = false;
	private boolean enableWorkflowEvents = false;
	private boolean enableLoginEvent = false;
	private ArrayList<WorkflowStartEntry> workflowStart = new ArrayList<WorkflowStartEntry>();
	/**
	 * Stays null unless set; toJson still writes it because nulls are serialized.
	 */
	private Integer configWatchDogTimer = null;
	/**
	 * Transient, so Gson neither reads nor writes it; only fromFile fills it.
	 */
	private transient File configFile = null;
	private String lockUserHistoryOutputDir = null;
	private String lockUserHistoryTableName = "zswxlockuserinfo";
	private String telemetryDataTableName = "zswxtelemetrydata";
	private String userSettingsTableName = "zswxusersettings";
	private TreeMap<String, String> powerShellASHostUrls = new TreeMap<String, String>();
	private TreeMap<String, ArrayList<String>> userGroupAssignments = new TreeMap<String, ArrayList<String>>();
	private boolean hideAdminsFromUserList=false;

	
	/**
	 * Gson builds the object through the implicit no-argument constructor, so field defaults hold
	 * for absent keys. An explicit JSON null overwrites a default with null.
	 */
	public static SWXPluginsConfig fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, SWXPluginsConfig.class);
	}

	/**
	 * Decodes the bytes as UTF-8 and then records the source file, which JSON parsing alone cannot
	 * supply.
	 */
	public static SWXPluginsConfig fromFile(File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		SWXPluginsConfig config = fromJson(new String(data, "UTF-8"));
		config.configFile = file;
		return config;
	}

	/**
	 * Writes the JSON as a one-element line list, so the file ends with a line separator and any
	 * previous content is replaced. configFile is left unchanged even when a different file is
	 * given.
	 */
	public void save(File file) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		lines.add(toJson());
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
	}

	/**
	 * Pretty printing and serialized nulls make the output hold every non-transient field, so a
	 * saved file lists all settings, including unset ones.
	 */
	public String toJson() {
		GsonBuilder gb = new GsonBuilder();
		gb.setPrettyPrinting();
		gb.serializeNulls();

		Gson gson = gb.create();
		return gson.toJson(this);
	}

	public boolean isEnableUserDirectory() {
		return enableUserDirectory;
	}

	public void setEnableUserDirectory(boolean enableUserDirectory) {
		this.enableUserDirectory = enableUserDirectory;
	}

	public boolean isEnableWorkflowEvents() {
		return enableWorkflowEvents;
	}

	public void setEnableWorkflowEvents(boolean enableWorkflowEvents) {
		this.enableWorkflowEvents = enableWorkflowEvents;
	}

	public boolean isEnableLoginEvent() {
		return enableLoginEvent;
	}

	public void setEnableLoginEvent(boolean enableLoginEvent) {
		this.enableLoginEvent = enableLoginEvent;
	}

	/**
	 * Returns the stored list itself; additions show up in lookups and in the next save.
	 */
	public ArrayList<WorkflowStartEntry> getWorkflowStart() {
		return workflowStart;
	}

	public void setWorkflowStart(ArrayList<WorkflowStartEntry> workflowStart) {
		this.workflowStart = workflowStart;
	}
	
	/**
	 * Scans entries in list order and returns the first whose mask name equals the argument
	 * ignoring case, so "invoice" matches an entry named "Invoice". A null or empty name, or no
	 * match, gives null.
	 */
	public WorkflowStartEntry getWorkflowStartEntry(String maskName) {
		WorkflowStartEntry ret = null;
		if (maskName!=null && maskName.length()>0) {
			for (WorkflowStartEntry e : workflowStart) {
				if (maskName.equalsIgnoreCase(e.getMaskName())) {
					ret = e;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Null for configs built by fromJson or by the constructor.
	 */
	public File getConfigFile() {
		return this.configFile;
	}

	public Integer getConfigWatchDogTimer() {
		return configWatchDogTimer;
	}

	public void setConfigWatchDogTimer(Integer configWatchDogTimer) {
		this.configWatchDogTimer = configWatchDogTimer;
	}

	public String getLockUserHistoryOutputDir() {
		return lockUserHistoryOutputDir;
	}

	public void setLockUserHistoryOutputDir(String lockUserHistoryOutputDir) {
		this.lockUserHistoryOutputDir = lockUserHistoryOutputDir;
	}

	public String getLockUserHistoryTableName() {
		return lockUserHistoryTableName;
	}

	public void setLockUserHistoryTableName(String lockUserHistoryTableName) {
		this.lockUserHistoryTableName = lockUserHistoryTableName;
	}

	public boolean isEnableAuditLog() {
		return enableAuditLog;
	}

	public void setEnableAuditLog(boolean enableAuditLog) {
		this.enableAuditLog = enableAuditLog;
	}

	public String getTelemetryDataTableName() {
		return telemetryDataTableName;
	}

	public void setTelemetryDataTableName(String telemetryDataTableName) {
		this.telemetryDataTableName = telemetryDataTableName;
	}

	public TreeMap<String, String> getPowerShellASHostUrls() {
		return powerShellASHostUrls;
	}

	public void setPowerShellASHostUrls(TreeMap<String, String> powerShellASHostUrls) {
		this.powerShellASHostUrls = powerShellASHostUrls;
	}

	public TreeMap<String,ArrayList<String>> getUserGroupAssignments() {
		return userGroupAssignments;
	}

	public void setUserGroupAssignments(TreeMap<String,ArrayList<String>> userGroupAssignments) {
		this.userGroupAssignments = userGroupAssignments;
	}

	public boolean isHideAdminsFromUserList() {
		return hideAdminsFromUserList;
	}

	public void setHideAdminsFromUserList(boolean hideAdminsFromUserList) {
		this.hideAdminsFromUserList = hideAdminsFromUserList;
	}

	public String getUserSettingsTableName() {
		return userSettingsTableName;
	}

	public void setUserSettingsTableName(String userSettingsTableName) {
		this.userSettingsTableName = userSettingsTableName;
	}
}
