package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Result of a dynamic keyword list: each table row maps a key name to its value.
 */
public class GetDynamicKeywordsResult {
    private String title;
    private String message;
    /**
     * Starts empty, never null, so callers can add rows directly.
     */
    private List<Map<String, String>> table = new ArrayList<Map<String, String>>();
    private List<String> captions;
    private List<String> keyNames;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Map<String, String>> getTable() {
        return table;
    }

    public void setCaptions(List<String> captions) {
        this.captions = captions;
    }

    public void setKeyNames(List<String> keyNames) {
        this.keyNames = keyNames;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
