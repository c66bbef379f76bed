/*
 * Parameter holder filled from a JSON string by fromJson. The JSON keys must match the field names
 * exactly, with objectIds as an array of strings and appendUserName as a boolean. Absent keys
 * leave fields null, or false for appendUserName. The class only carries values and checks none of
 * them.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

public class MakeExportBatchParameters {
    private String   fullName;
    private String prefix;
    private String affix;
    private String[] objectIds;
    private String maskName;
    private boolean appendUserName;
    private String parentId;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAffix() {
        return affix;
    }

    public void setAffix(String affix) {
        this.affix = affix;
    }

    public String[] getObjectIds() {
        return objectIds;
    }

    public void setObjectIds(String[] objectIds) {
        this.objectIds = objectIds;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Plain Gson ignores unknown keys and throws JsonSyntaxException on malformed JSON; null or
     * empty input returns null.
     */
    public static MakeExportBatchParameters fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, MakeExportBatchParameters.class);
    }

    public String getMaskName() {
        return maskName;
    }

    public void setMaskName(String maskName) {
        this.maskName = maskName;
    }

    public boolean isAppendUserName() {
        return appendUserName;
    }

    public void setAppendUserName(boolean appendUserName) {
        this.appendUserName = appendUserName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
