/*
 * Holds the inputs for a dynamic keyword lookup: a document mask, an object id, a group name, a
 * search value and a map of key values. It round-trips through JSON with Gson, and fields absent
 * from the JSON keep their constructor defaults.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import java.util.HashMap;

public class GetDynamicKeywordsParameters {

  private String docMask;

  private String sordId;

  private String groupName;

  private String searchValue;

  /**
   * Starts empty rather than null, so callers can read it without a null check unless the JSON
   * sets it to null explicitly.
   */
  private HashMap<String, String> objKeys = new HashMap<String, String>();

  public GetDynamicKeywordsParameters() {
    super();
  }

  public String getDocMask() {
    return docMask;
  }

  public void setDocMask(String docMask) {
    this.docMask = docMask;
  }

  public String getSordId() {
    return sordId;
  }

  public void setSordId(String sordId) {
    this.sordId = sordId;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public String getSearchValue() {
    return searchValue;
  }

  public void setSearchValue(String searchValue) {
    this.searchValue = searchValue;
  }

  public HashMap<String, String> getObjKeys() {
    return objKeys;
  }

  public void setObjKeys(HashMap<String, String> objKeys) {
    this.objKeys = objKeys;
  }

  public static GetDynamicKeywordsParameters fromJson(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, GetDynamicKeywordsParameters.class);
  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

}
