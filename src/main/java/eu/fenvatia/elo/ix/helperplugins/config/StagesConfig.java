/*
 * Decides which deployment stage the code runs in, using an ordered list of stage names whose last
 * entry counts as production. fromDir takes the list from a JSON file or a comma-separated text
 * file and lets a separate file override the current stage. When no stage is stored,
 * getCurrentStage falls back to environment variables and then to the host name.
 */
package eu.fenvatia.elo.ix.helperplugins.config;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StagesConfig {

	private static Logger log = LoggerFactory.getLogger(StagesConfig.class);

	private transient File file;
	private String currentStage;
	private ArrayList<String> stageNames = new ArrayList<String>();

	public StagesConfig() {

	}
	
	/**
	 * Used when no config file is present: a single stage, PROD, which is therefore also the
	 * production stage.
	 */
	public static StagesConfig getDefaultConfig() {
		StagesConfig ret = new StagesConfig();
		ret.stageNames.add("PROD");

		ret.currentStage = "PROD";
		return ret;
	}
	
	public static StagesConfig fromDir(File configDir) throws IOException {
		if (log.isInfoEnabled())  log.info("Trying to load staging parameters (stages.txt, stagesConfig.json, currentStage.txt) from config dir ("+configDir.toString()+"...");
		File stagesFile = new File(configDir,"stages.txt");
		File configFile = new File(configDir,"stagesConfig.json");
		File currentStageFile = new File(configDir,"currentStage.txt");

		StagesConfig config = getDefaultConfig();
		
		// The JSON file wins over the text file. The text format carries no current stage, so it
		// stays null unless currentStage.txt supplies one.
		if (configFile.isFile()) {
			config = fromFile(configFile);
		} else if (stagesFile.isFile()) {
			config = fromFile(stagesFile);
		}

		if (currentStageFile.isFile()) {
			 byte[] data = Files.readAllBytes(currentStageFile.toPath());
			 String fileContents = new String(data, "UTF-8");
			 config.currentStage=fileContents.trim();
		 }	
		return config;
	}
	
	/**
	 * Returns an empty config when the path is not a regular file. Text files are split on commas
	 * with the surrounding whitespace removed, so "DEV , TEST,PROD" gives [DEV, TEST, PROD].
	 */
	public static StagesConfig fromFile(File configFile) throws IOException {
		StagesConfig sc = new StagesConfig();
		if (configFile.isFile()) {
			 byte[] data = Files.readAllBytes(configFile.toPath());
			 String name = configFile.getName().toLowerCase();
			 String fileContents = new String(data, "UTF-8");
			 
			 if (name.endsWith(".json")) {
				 Gson gson = new Gson();
				 sc = gson.fromJson(fileContents, StagesConfig.class);
			 } else {
				 sc.stageNames.addAll(Arrays.asList(fileContents.trim().split("\\s*,\\s*")));
			 }
			 sc.file=configFile;
		 }
		return sc;
	}

	public ArrayList<String> getStageNames() {
		return stageNames;
	}

	public void setStageNames(ArrayList<String> stageNames) {
		this.stageNames = stageNames;
	}

	/**
	 * Tries the stored stage first, then the two environment variables in order, then the first
	 * listed stage found in the host name ignoring case. For example, host "srv-test-01" with
	 * [DEV, TEST, PROD] gives TEST. With no match, or a failed host lookup, the stored null or
	 * empty value is returned.
	 */
	public String getCurrentStage() {
		String ret = this.currentStage;
		
		if (ret!=null && ret.length()>0) return ret;
				
		// try to get stage name from the environment variables
		ArrayList<String> varNames = new ArrayList<String>();
		varNames.add("DDI.StageName");
		varNames.add("ELOStageName");

		for (String sn : varNames) {
			String envValue = System.getenv(sn);
			if (envValue!=null && envValue.length()>0) {
				ret = envValue;
				break;
			}
		}
		
		if (ret!=null && ret.length()>0) return ret;

		
		// try to find a stage name in the host name
		try {
			String hostName = InetAddress.getLocalHost().getHostName();
			
			for (String sn : stageNames) {
				if (hostName.toUpperCase().indexOf(sn.toUpperCase())>-1) {
					ret = sn;
					break;
				}
			}
		} catch (Exception e) {}
							
		return ret;
	}

	public String getStageNamesString() {
		return String.join(", ", stageNames.toArray(new String[0]));
	}
	
	public void setCurrentStage(String currentStage) {
		this.currentStage = currentStage;
	}
	
	/**
	 * True only when the current stage equals the last listed name ignoring case. With [DEV, TEST,
	 * PROD] and stage "prod" it is true; an empty list always gives false.
	 */
	public boolean isProductionStage() {
		String currentStageName = getCurrentStage();
		boolean ret=false;
		
		if (stageNames.size()>0) {
			String lastStage = this.stageNames.get(stageNames.size()-1);
			if (lastStage.equalsIgnoreCase(currentStageName)) {
				ret = true;
			}
		}
		return ret;
	}
	
	public boolean isDevelopmentStage() {
		return !isProductionStage();
	}
}
