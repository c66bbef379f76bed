/*
 * Describes a data view as workflow query parameters plus a list of columns, both non-null on a
 * new instance, and converts itself to and from JSON with Gson.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DataViewDefinition {

  public DataViewDefinition() {
    super();
  }

  public static DataViewDefinition fromJson(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, DataViewDefinition.class);
  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  /**
   * Serializes as a nested JSON object under the key workflowParameters. An explicit null in the
   * JSON replaces this default with null.
   */
  private GetWorkflowParameters workflowParameters = new GetWorkflowParameters();

  private List<DataViewColumn> columns = new ArrayList<DataViewColumn>();

  public GetWorkflowParameters getWorkflowParameters() {
    return workflowParameters;
  }

  public void setWorkflowParameters(GetWorkflowParameters workflowParameters) {
    this.workflowParameters = workflowParameters;
  }

  public List<DataViewColumn> getColumns() {
    return columns;
  }

  public void setColumns(List<DataViewColumn> columns) {
    this.columns = columns;
  }

}
