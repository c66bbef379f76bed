/*
 * Holds the inputs for an aggregate query: a mask and key name, an aggregate function name, an
 * optional workflow template, comment and object id bounds, and free-form criteria. It can be read
 * from JSON with Gson but has no toJson.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import java.util.HashMap;

public class GetAggregatedValuesParameters {

  private String maskName;

  private String keyName;

  /**
   * Kept as a plain string; nothing here checks it against a set of allowed function names.
   */
  private String aggregateFunction;

  private String workflowTemplateName;

  /**
   * Primitive, so it is false unless the JSON sets it to true.
   */
  private boolean includeDeleted;

  /**
   * Values are typed Object, so Gson turns JSON numbers into Double, nested objects into maps and
   * arrays into lists. For example, {"a": 1} yields the value 1.0.
   */
  private HashMap<String, Object> criteria = new HashMap<String, Object>();

  /**
   * Stays 10000 when the JSON omits it.
   */
  private Integer maxResults = 10000;

  private String comment;

  /**
   * Both bounds start null, which lets a caller tell an unset bound from a bound of zero.
   */
  private Integer minObjectId = null;

  private Integer maxObjectId = null;

  public GetAggregatedValuesParameters() {
    super();
  }

  public String getMaskName() {
    return maskName;
  }

  public void setMaskName(String maskName) {
    this.maskName = maskName;
  }

  public String getKeyName() {
    return keyName;
  }

  public void setKeyName(String keyName) {
    this.keyName = keyName;
  }

  public String getAggregateFunction() {
    return aggregateFunction;
  }

  public void setAggregateFunction(String aggregateFunction) {
    this.aggregateFunction = aggregateFunction;
  }

  public static GetAggregatedValuesParameters fromJson(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, GetAggregatedValuesParameters.class);
  }

  public boolean isIncludeDeleted() {
    return includeDeleted;
  }

  public void setIncludeDeleted(boolean includeDeleted) {
    this.includeDeleted = includeDeleted;
  }

  public HashMap<String, Object> getCriteria() {
    return criteria;
  }

  public void setCriteria(HashMap<String, Object> criteria) {
    this.criteria = criteria;
  }

  public String getWorkflowTemplateName() {
    return workflowTemplateName;
  }

  public void setWorkflowTemplateName(String workflowTemplateName) {
    this.workflowTemplateName = workflowTemplateName;
  }

  public Integer getMaxResults() {
    return maxResults;
  }

  public void setMaxResults(Integer maxResults) {
    this.maxResults = maxResults;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public Integer getMinObjectId() {
    return minObjectId;
  }

  public void setMinObjectId(Integer minObjectId) {
    this.minObjectId = minObjectId;
  }

  public Integer getMaxObjectId() {
    return maxObjectId;
  }

  public void setMaxObjectId(Integer maxObjectId) {
    this.maxObjectId = maxObjectId;
  }

}
