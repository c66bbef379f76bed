package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Workflow task list: the selected column names and one data row per task. Code defaults to OK.
 */
public class GetWorkflowResult {
    private ResponseCode code = ResponseCode.OK;
    private String exceptionText;
    private String sql;
    /**
     * Starts empty, never null; the query adds its column names here.
     */
    private List<String> columns = new ArrayList<String>();
    private String[] missingTemplateNames;
    private Object[][] data;

    public void setCode(ResponseCode code) {
        this.code = code;
    }

    public void setExceptionText(String exceptionText) {
        this.exceptionText = exceptionText;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setMissingTemplateNames(String[] missingTemplateNames) {
        this.missingTemplateNames = missingTemplateNames;
    }

    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
