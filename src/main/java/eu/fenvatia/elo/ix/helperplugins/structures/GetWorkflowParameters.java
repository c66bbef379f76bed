package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

/**
 * Parameters for listing the active workflow tasks of a user, read from JSON by fromJson or built
 * from the positional Any form. Absent keys keep the defaults below.
 */
public class GetWorkflowParameters {
    /**
     * User id or name; a name is replaced by the id once resolved.
     */
    private String userId;
    private boolean includeGroups = false;
    private boolean includeDeputies = true;
    /**
     * Workflow template names to filter on. The query rewrites the elements in place.
     */
    private String[] templateNames;
    /**
     * Extra columns of workflowactivedoc (or objekte, for names starting with "obj").
     */
    private String[] additionalFields;
    private String[] keyNames;
    /**
     * Object ids or GUIDs the tasks must belong to.
     */
    private String[] objId;

    public static GetWorkflowParameters fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, GetWorkflowParameters.class);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isIncludeGroups() {
        return includeGroups;
    }

    public void setIncludeGroups(boolean includeGroups) {
        this.includeGroups = includeGroups;
    }

    public boolean isIncludeDeputies() {
        return includeDeputies;
    }

    public void setIncludeDeputies(boolean includeDeputies) {
        this.includeDeputies = includeDeputies;
    }

    public String[] getTemplateNames() {
        return templateNames;
    }

    public void setTemplateNames(String[] templateNames) {
        this.templateNames = templateNames;
    }

    public String[] getAdditionalFields() {
        return additionalFields;
    }

    public String[] getKeyNames() {
        return keyNames;
    }

    public String[] getObjId() {
        return objId;
    }

    public void setObjId(String[] objId) {
        this.objId = objId;
    }
}
