/*
 * Carries a result code and a list of result tables back to the caller as JSON through Gson.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ExecuteSQLResult {

  private String resCode;

  /**
   * Starts as an empty list, so a result with no tables serializes as an empty array instead of
   * being left out.
   */
  private ArrayList<ExecuteSQLTable> tables = new ArrayList<ExecuteSQLTable>();

  public ExecuteSQLResult() {
    super();
  }

  public String getResCode() {
    return resCode;
  }

  public void setResCode(String resCode) {
    this.resCode = resCode;
  }

  public ArrayList<ExecuteSQLTable> getTables() {
    return tables;
  }

  public void setTables(ArrayList<ExecuteSQLTable> tables) {
    this.tables = tables;
  }

  public static ExecuteSQLResult fromJson(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, ExecuteSQLResult.class);
  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

}
