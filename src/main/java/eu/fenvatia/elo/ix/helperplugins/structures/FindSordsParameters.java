/*
 * Holds a search by mask id and key values with a result limit, exchanged as JSON through Gson.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import java.util.HashMap;

public class FindSordsParameters {

  private String maskId;

  /**
   * Maps key names to values. It starts empty, so a JSON without objKeys yields an empty map, not
   * null.
   */
  private HashMap<String, String> objKeys = new HashMap<String, String>();

  /**
   * Stays 100 when the JSON omits maxItems.
   */
  private int maxItems = 100;

  public String getMaskId() {
    return maskId;
  }

  public void setMaskId(String maskId) {
    this.maskId = maskId;
  }

  public HashMap<String, String> getObjKeys() {
    return objKeys;
  }

  public void setObjKeys(HashMap<String, String> objKeys) {
    this.objKeys = objKeys;
  }

  public int getMaxItems() {
    return maxItems;
  }

  public void setMaxItems(int maxItems) {
    this.maxItems = maxItems;
  }

  public static FindSordsParameters fromJson(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, FindSordsParameters.class);
  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

}
