// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class DocMaskLine {
    private int id;
    private String key;
    private int type;
    private String dynKwlPath;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public void setDynKwlPath(String dynKwlPath) { this.dynKwlPath = dynKwlPath; }
}
