/*
 * Names a database resource and a list of SQL statements to run against it, serialized with Gson.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ExecuteSQLParameters {

  /**
   * Starts empty; a JSON array under the key sql fills it, keeping the order of the array.
   */
  private ArrayList<String> sql = new ArrayList<String>();

  private String dbResName;

  public ExecuteSQLParameters() {
    super();
  }

  public ArrayList<String> getSql() {
    return sql;
  }

  public void setSql(ArrayList<String> sql) {
    this.sql = sql;
  }

  public String getDbResName() {
    return dbResName;
  }

  public void setDbResName(String dbResName) {
    this.dbResName = dbResName;
  }

  public static ExecuteSQLParameters fromJson(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, ExecuteSQLParameters.class);
  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

}
