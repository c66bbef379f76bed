// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class IdName {
    private int id;
    private String guid;
    private String name;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
