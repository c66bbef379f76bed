/*
 * Collects what is known about one object for return as JSON: its mask, map domain and values,
 * memo, access entries, and the state of its workflow with current and successor nodes. Callers
 * fill it through setters and send it with toJson; there is no fromJson.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import java.util.HashMap;

public class GetObjectInfoResult {

  /**
   * Boxed, so an unset mask id stays null and is left out of the JSON.
   */
  private Integer maskId;

  private String mapDomain;

  private Integer nodeId;

  private String workflowId;

  private String workflowName;

  private String workflowTemplate;

  /**
   * Both workflow flags are primitives set to false, so they always appear in the JSON, unlike the
   * null object fields.
   */
  private boolean workflowNeedsAccept = false;

  private boolean workflowError = false;

  /**
   * The arrays start null, so toJson leaves out successor nodes, nodes and access entries until
   * they are set. An empty array would instead appear as [].
   */
  private WorkflowNode[] workflowSuccessorNodes;

  private WorkflowNode[] workflowNodes;

  private String objectId;

  private String maskName;

  /**
   * Each key maps to an array, so one key can carry several values. For example, a key with two
   * values serializes as "KEY": ["a", "b"].
   */
  private HashMap<String, String[]> objKeys = new HashMap<String, String[]>();

  private HashMap<String, String> mapValues = new HashMap<String, String>();

  /**
   * The map fields start empty, so they serialize as {} when nothing was added.
   */
  private HashMap<String, String> mapBlobs = new HashMap<String, String>();

  private String memo;

  private SimpleAclItem[] aclItems;

  public WorkflowNode[] getWorkflowSuccessorNodes() {
    return workflowSuccessorNodes;
  }

  public void setWorkflowSuccessorNodes(WorkflowNode[] workflowSuccessorNodes) {
    this.workflowSuccessorNodes = workflowSuccessorNodes;
  }

  public String getObjectId() {
    return objectId;
  }

  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }

  public String toJson() {
    Gson gson = new Gson();
    // A new Gson per call uses default settings: null fields are skipped and HTML characters such
    // as < are escaped.
    return gson.toJson(this);
  }

  public HashMap<String, String> getMapBlobs() {
    return mapBlobs;
  }

  public void setMapBlobs(HashMap<String, String> mapBlobs) {
    this.mapBlobs = mapBlobs;
  }

  public String getMaskName() {
    return maskName;
  }

  public void setMaskName(String maskName) {
    this.maskName = maskName;
  }

  public Integer getMaskId() {
    return maskId;
  }

  public void setMaskId(Integer maskId) {
    this.maskId = maskId;
  }

  public HashMap<String, String[]> getObjKeys() {
    return objKeys;
  }

  public void setObjKeys(HashMap<String, String[]> objKeys) {
    this.objKeys = objKeys;
  }

  public HashMap<String, String> getMapValues() {
    return mapValues;
  }

  public void setMapValues(HashMap<String, String> mapValues) {
    this.mapValues = mapValues;
  }

  public WorkflowNode[] getWorkflowNodes() {
    return workflowNodes;
  }

  public void setWorkflowNodes(WorkflowNode[] workflowNodes) {
    this.workflowNodes = workflowNodes;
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

  public void setNodeId(Integer nodeId) {
    this.nodeId = nodeId;
  }

  public String getMapDomain() {
    return mapDomain;
  }

  public void setMapDomain(String mapDomain) {
    this.mapDomain = mapDomain;
  }

  public String getWorkflowTemplate() {
    return workflowTemplate;
  }

  public void setWorkflowTemplate(String workflowTemplate) {
    this.workflowTemplate = workflowTemplate;
  }

  public String getWorkflowName() {
    return workflowName;
  }

  public void setWorkflowName(String workflowName) {
    this.workflowName = workflowName;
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

  public boolean isWorkflowNeedsAccept() {
    return workflowNeedsAccept;
  }

  public void setWorkflowNeedsAccept(boolean workflowNeedsAccept) {
    this.workflowNeedsAccept = workflowNeedsAccept;
  }

  public boolean isWorkflowError() {
    return workflowError;
  }

  public void setWorkflowError(boolean workflowError) {
    this.workflowError = workflowError;
  }

}
