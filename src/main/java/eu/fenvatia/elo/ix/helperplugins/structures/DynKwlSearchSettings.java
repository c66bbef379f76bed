package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import de.elo.ix.client.FindInfo;

/**
 * Settings of a dynamic keyword list backed by an index search, read from
 * fenvatia/dynkwl.findinfo/&lt;name&gt;.json. Key names are "ObjKey.&lt;GROUP&gt;",
 * "Sord.&lt;member&gt;" or "Sord.nameWithObjId". The arrays the list reads without a null check
 * start empty, so absent keys do not break it.
 */
public class DynKwlSearchSettings {
    private String title;
    /**
     * Boxed: null keeps the list's own default.
     */
    private Integer maxResults;
    /**
     * The search to run; its findByIndex receives the filter values.
     */
    private FindInfo findInfo;
    /**
     * Index groups whose current values filter the search.
     */
    private String[] filterKeyNames = new String[0];
    /**
     * Columns of the list.
     */
    private String[] keyNames = new String[0];
    private String[] headerNames = new String[0];
    /**
     * Columns written back to the form; null or empty uses keyNames.
     */
    private String[] resultKeyNames;

    public static DynKwlSearchSettings fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, DynKwlSearchSettings.class);
    }

    public String getTitle() {
        return title;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public FindInfo getFindInfo() {
        return findInfo;
    }

    public String[] getFilterKeyNames() {
        return filterKeyNames;
    }

    public String[] getKeyNames() {
        return keyNames;
    }

    public String[] getHeaderNames() {
        return headerNames;
    }

    public String[] getResultKeyNames() {
        return resultKeyNames;
    }
}
