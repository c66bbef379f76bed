// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class ObjKey {
    private String name;
    private String[] data;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String[] getData() { return data; }
    public void setData(String[] data) { this.data = data; }
}
