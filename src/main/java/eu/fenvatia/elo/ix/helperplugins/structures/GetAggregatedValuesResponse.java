package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Values of an aggregate query, one per result row, with the SQL that produced them.
 */
public class GetAggregatedValuesResponse {
    private String sqlString;
    /**
     * Starts empty, never null.
     */
    private List<String> values = new ArrayList<String>();
    private boolean error = false;
    private String errorText;

    public void setSqlString(String sqlString) {
        this.sqlString = sqlString;
    }

    public List<String> getValues() {
        return values;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
