/*
 * Parameter holder for changing one object, read from JSON by fromJson. It carries the object and
 * workflow ids, three string maps, and an optional memo, ACL items, mask id and short name. The
 * three maps start empty and mapDomain starts as objekte. JSON input without those keys therefore
 * still yields usable defaults, while the other optional fields stay null when absent.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import java.util.HashMap;

public class SetObjectInfoParameters {
    private String   objectId;
    private String workflowId;
    /**
     * Each key maps to an array, so one key can carry several values.
     */
    private HashMap<String,String[]> objKeys = new HashMap<>();
    private HashMap<String,String> mapBlobs = new HashMap<>();
    private HashMap<String,String> mapValues = new HashMap<>();
    private String mapDomain="objekte";
    private String memo = null;
    private SimpleAclItem[] aclItems = null;
    private String maskId = null;
    private String shortName = null;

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

    public HashMap<String, String[]> getObjKeys() {
        return objKeys;
    }

    public void setObjKeys(HashMap<String, String[]> objKeys) {
        this.objKeys = objKeys;
    }

    public HashMap<String, String> getMapBlobs() {
        return mapBlobs;
    }

    public void setMapBlobs(HashMap<String, String> mapBlobs) {
        this.mapBlobs = mapBlobs;
    }

    public HashMap<String, String> getMapValues() {
        return mapValues;
    }

    public void setMapValues(HashMap<String, String> mapValues) {
        this.mapValues = mapValues;
    }

    /**
     * Gson builds the instance through the no-argument constructor, so the field defaults above
     * survive for absent keys. A key given explicitly as null in the JSON still sets that field to
     * null.
     */
    public static SetObjectInfoParameters fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, SetObjectInfoParameters.class);
    }

    public String getMapDomain() {
        return mapDomain;
    }

    public void setMapDomain(String mapDomain) {
        this.mapDomain = mapDomain;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public SimpleAclItem[] getAclItems() {
        return aclItems;
    }

    public void setAclItems(SimpleAclItem[] aclItems) {
        this.aclItems = aclItems;
    }

    public String getMaskId() {
        return maskId;
    }

    public void setMaskId(String maskId) {
        this.maskId = maskId;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
}
