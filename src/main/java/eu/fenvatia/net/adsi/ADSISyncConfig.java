/*
 * Top-level sync settings read from JSON: a list of domains, flags for creating users, assigning
 * groups and enabling the sync, a list of user or group ids, and a changed-members count. fromFile
 * reads the whole file into a string and passes it to fromJson, which binds it with the shared
 * Gson instance.
 */
package eu.fenvatia.net.adsi;

import com.google.gson.Gson;

import eu.fenvatia.elo.ix.helperplugins.utils.FileUtils;
import eu.fenvatia.elo.ix.helperplugins.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ADSISyncConfig {
	
	/**
	 * With Gson's default binding the implicit no-argument constructor runs, so these initialisers
	 * apply when a key is absent; a key given as null replaces the list with null.
	 */
	private ArrayList<ADSIDomain> domains = new ArrayList<ADSIDomain>();
	private boolean createNewUser = false;
	private boolean assignGroups;
	private ArrayList<String> notResponsibleForUserOrGroupIds = new ArrayList<String>();
	private boolean enabled;
	private int changedMembers;
	
	public boolean isCreateNewUser() {
		return createNewUser;
	}
	public void setCreateNewUser(boolean createNewUser) {
		this.createNewUser = createNewUser;
	}
	public boolean isAssignGroups() {
		return assignGroups;
	}
	public void setAssignGroups(boolean assignGroups) {
		this.assignGroups = assignGroups;
	}
	
	public ArrayList<String> getNotResponsibleForUserOrGroupIds() {
		return notResponsibleForUserOrGroupIds;
	}
	public void setNotResponsibleForUserOrGroupIds(ArrayList<String> notResponsibleForUserOrGroupIds) {
		this.notResponsibleForUserOrGroupIds = notResponsibleForUserOrGroupIds;
	}
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getChangedMembers() {
		return changedMembers;
	}

	public void setChangedMembers(int changedMembers) {
		this.changedMembers = changedMembers;
	}

	

	
	/**
	 * Malformed JSON raises Gson's unchecked JsonSyntaxException, while an empty string yields
	 * null instead of a config.
	 */
	public static ADSISyncConfig fromJson(String json) {
		Gson gson = JsonUtils.getGson();
		return gson.fromJson(json, ADSISyncConfig.class);
	}
	public static ADSISyncConfig fromFile(File file) 
		throws IOException {
		
		String json = FileUtils.readFileAsString(file);
		return ADSISyncConfig.fromJson(json);
	}
	public ArrayList<ADSIDomain> getDomains() {
		return domains;
	}
	public void setDomains(ArrayList<ADSIDomain> domains) {
		this.domains = domains;
	}
}
