// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class KeyValue {
    private String key;
    private String value;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
