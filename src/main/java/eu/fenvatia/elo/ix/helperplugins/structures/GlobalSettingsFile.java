/*
 * Holds one JSON settings file in two forms: a string-keyed map of its top-level entries, and the
 * raw text it was parsed from. fromFile reads the file as UTF-8 and lets Gson fill the map. It
 * then keeps the text in fileData, and convertTo later re-parses that same text into a typed
 * class. An instance made by fromJson has no fileData, so convertTo returns null for it. Gson
 * handles the class as a map, so toJson writes only the entries and not fileName, fileData or
 * lastModified.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import eu.fenvatia.elo.ix.helperplugins.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.http.util.TextUtils;

/**
 * representing a json config file
 */
public class GlobalSettingsFile extends HashMap<String, Object> {
	public static final String	SETTING_FILE_FUNCTIONAL_ROLES	= "functionalRoles";
	private static final long				serialVersionUID				= 1L;
	private String					fileName;
	private String					fileData;
	private long						lastModified;

	public <T> T convertTo(Class<T> classOfT) {
		try {
			// Null also comes back when parsing fails, because every exception is swallowed.
			if (TextUtils.isEmpty(this.fileData)) {
				return null;
			}
			Gson gson = JsonUtils.getGson(true);
			// convert the raw JSON file content into an object of the given class
			return gson.fromJson(this.fileData, classOfT);
		} catch (Exception ex) {
			return null;
		}
	}

	public static GlobalSettingsFile fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, GlobalSettingsFile.class);
	}

	public static GlobalSettingsFile fromFile(File file) throws IOException{
		Gson gson = new Gson();
		byte[] data = Files.readAllBytes(file.toPath());
		String json = new String(data,"UTF-8");
		GlobalSettingsFile config = gson.fromJson(json, GlobalSettingsFile.class);
		config.setFileData(json);
		return config;

	}

	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getFileData() {
		return fileData;
	}

	public void setFileData(String fileData) {
		this.fileData = fileData;
	}
}
