/*
 * Describes a database search request that travels as JSON through Gson: fromJson builds an
 * instance from text and toJson writes it back, with field names as JSON keys. The fields hold
 * mask names, a criteria map from field name to value arrays, an object-ID range, parent, owner,
 * workflow filters, grouping and summing fields and a result cap. Unset object fields stay null,
 * so callers can tell an omitted filter from an explicit value.
 */
package eu.fenvatia.elo.ix.helperplugins;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class DBSearchRequest
{
	private String[] mask;
	private String sumFieldName;
	private String[] groupFieldNames;
	/**
	 * Starts empty rather than null, and Gson keeps this when the JSON has no criteria key because
	 * it builds the object through the no-argument constructor.
	 */
	private Map<String, Object[]> criteria = new HashMap<>();
	private String jdbcName;
	private Integer minObjId = null;
	private Integer maxObjId = null;
	private Boolean includeDeleted = null;
	private String parentId = null;
	private Boolean mainParent = null;
	private String userOwner = null;
	/**
	 * Defaults to 10000 when the JSON gives no value; being an Integer, it can also be set to
	 * null.
	 */
	private Integer maxResults = 10000;
	private String color;
	private String name;
	private Boolean noWorkflow = null;
	private String[] workflowTemplates = null;
	
	
	public String[] getGroupFieldNames() {
		return groupFieldNames;
	}

	/**
	 * Sets groupFieldNames; the JSON key is still groupFieldNames, since Gson reads fields
	 * directly and not through this setter.
	 */
	public void setGroupFieldName(String[] groupFieldNames) {
		this.groupFieldNames = groupFieldNames;
	}
	
	public String getSumFieldName() {
		return sumFieldName;
	}
	
	public void setSumFieldName(String sumFieldName) {
		this.sumFieldName = sumFieldName;
	}
	
	public String[] getMask() {
		return mask;
	}

	public void setMask(String[] mask) {
		this.mask = mask;
	}

	public Map<String, Object[]> getCriteria() {
		return criteria;
	}

	public void setCriteria(Map<String, Object[]> criteria) {
		this.criteria = criteria;
	}
	
	
	public static DBSearchRequest fromJson(String json)
	{
		// The yyyyMMddHHmmss pattern governs only java.util.Date values; fields are matched by
		// name and unknown JSON keys are ignored.
		Gson gson = new GsonBuilder().setDateFormat("yyyyMMddHHmmss").create();
	    return gson.fromJson(json, DBSearchRequest.class);
	}
	
	
	public String toJson()
	{
		// Both flags true, so every field appears, nulls included, in indented form.
		return toJson(true, true);
	}
	
	
	/**
	 * With serializeNulls false, null fields are left out, so a freshly built request writes only
	 * criteria ({}) and maxResults (10000); pretty printing only adds line breaks and indentation.
	 */
	public String toJson(boolean prettyPrint, boolean serializeNulls)
	{
		GsonBuilder gb = new GsonBuilder().setDateFormat("yyyyMMddHHmmss");
		
		if (serializeNulls)
			gb.serializeNulls();
		
		if (prettyPrint)
			gb.setPrettyPrinting();
		
	    Gson gson = gb.create();
	    
	    return gson.toJson(this);
	}

	
	public String getJdbcName()
	{
		return jdbcName;
	}
	
	public void setJdbcName(String jdbcName)
	{
		this.jdbcName = jdbcName;
	}


	public Integer getMinObjId() {
		return minObjId;
	}

	public void setMinObjId(Integer minObjId) {
		this.minObjId = minObjId;
	}

	public Integer getMaxObjId() {
		return maxObjId;
	}

	public void setMaxObjId(Integer maxObjId) {
		this.maxObjId = maxObjId;
	}

	public Boolean getIncludeDeleted() {
		return includeDeleted;
	}

	public void setIncludeDeleted(Boolean includeDeleted) {
		this.includeDeleted = includeDeleted;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public Boolean getMainParent() {
		return mainParent;
	}

	public void setMainParent(Boolean mainParent) {
		this.mainParent = mainParent;
	}

	public String getUserOwner() {
		return userOwner;
	}

	public void setUserOwner(String userOwner) {
		this.userOwner = userOwner;
	}

	public Integer getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(Integer maxResults) {
		this.maxResults = maxResults;
	}
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	
	public String getSummary()
	{
		StringBuilder sb = new StringBuilder();
		
		return  sb.toString();
	}
	
	
	public Boolean getNoWorkflow() {
		return noWorkflow;
	}

	public void setNoWorkflow(Boolean noWorkflow) {
		this.noWorkflow = noWorkflow;
	}
	
	public String[] getWorkflowTemplates() {
		return workflowTemplates;
	}

	public void setWorkflowTemplates(String[] workflowTemplates) {
		this.workflowTemplates = workflowTemplates;
	}
}
