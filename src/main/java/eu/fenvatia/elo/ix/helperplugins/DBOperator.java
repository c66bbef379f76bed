package eu.fenvatia.elo.ix.helperplugins;

/**
 * A comparison operator ("=", "&lt;&gt;", "LIKE", "NOT LIKE") with the SQL literal it compares
 * against, already quoted.
 */
public class DBOperator {
    private String operator;
    private String stringValue;

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }
}
