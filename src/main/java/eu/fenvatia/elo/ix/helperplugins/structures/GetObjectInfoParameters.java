package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

/**
 * Parameters for reading object data, read from JSON by fromJson. The no-argument constructor runs
 * first, so absent keys keep the defaults below.
 */
public class GetObjectInfoParameters {
    private String objectId;
    private String workflowId;
    /**
     * Boxed: null means no workflow node is asked for.
     */
    private Integer nodeId;
    private boolean includeMemo = false;
    private boolean includeAclItems = false;
    /**
     * Map keys to read; null or empty reads no map data.
     */
    private String[] mapFields;
    /**
     * Applies when the key is absent from the JSON, as in SetObjectInfoParameters.
     */
    private String mapDomain = "objekte";

    public static GetObjectInfoParameters fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, GetObjectInfoParameters.class);
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public Integer getNodeId() {
        return nodeId;
    }

    public boolean isIncludeMemo() {
        return includeMemo;
    }

    public boolean isIncludeAclItems() {
        return includeAclItems;
    }

    public String[] getMapFields() {
        return mapFields;
    }

    public String getMapDomain() {
        return mapDomain;
    }
}
