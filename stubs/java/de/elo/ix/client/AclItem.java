// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class AclItem {
    private int id;
    private int type;
    private String name;
    private int access;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAccess() { return access; }
    public void setAccess(int access) { this.access = access; }
}
