package eu.fenvatia.elo.ix.helperplugins.structures;

import java.util.ArrayList;

/**
 * One result set: column names, column type names and the rows as strings. All lists start
 * empty.
 */
public class ExecuteSQLTable {
    private ArrayList<String> headers = new ArrayList<String>();
    private ArrayList<String> types = new ArrayList<String>();
    private ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();

    public ArrayList<String> getHeaders() {
        return headers;
    }

    public ArrayList<String> getTypes() {
        return types;
    }

    public ArrayList<ArrayList<String>> getData() {
        return data;
    }
}
