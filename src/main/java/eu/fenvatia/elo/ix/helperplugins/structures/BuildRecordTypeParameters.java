/*
 * Holds the inputs for building a record type and converts them to and from JSON with Gson through
 * fromJson and toJson. JSON keys match the field names here.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

/**
 * Parameters for the mask builder plugin
 *
 *
 */
public class BuildRecordTypeParameters {

  /**
   * New empty parameters object
   */
  public BuildRecordTypeParameters() {
    super();
  }

  private String typeName;

  private String inputObjectId;

  private String typeId;

  /**
   * Primitive, so it reads false when the JSON omits it.
   */
  private boolean cleanupOld;

  /**
   * Gson builds the object through the no-argument constructor, so this stays 2 when the JSON
   * omits the field. An explicit null in the JSON replaces it with null.
   */
  private Integer endLevel = 2;

  public String getTypeName() {
    return typeName;
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  public String getInputObjectId() {
    return inputObjectId;
  }

  public void setInputObjectId(String inputObjectId) {
    this.inputObjectId = inputObjectId;
  }

  public String getTypeId() {
    return typeId;
  }

  public void setTypeId(String typeId) {
    this.typeId = typeId;
  }

  public boolean isCleanupOld() {
    return cleanupOld;
  }

  public void setCleanupOld(boolean cleanupOld) {
    this.cleanupOld = cleanupOld;
  }

  public static BuildRecordTypeParameters fromJson(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, BuildRecordTypeParameters.class);
  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public Integer getEndLevel() {
    return endLevel;
  }

  public void setEndLevel(Integer endLevel) {
    this.endLevel = endLevel;
  }

}
