// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class StoreInfo {
    private String name;
    private String dir;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDir() { return dir; }
    public void setDir(String dir) { this.dir = dir; }
}
