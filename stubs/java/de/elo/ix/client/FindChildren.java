// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class FindChildren {
    private String parentId;
    private int endLevel = 1;

    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public int getEndLevel() { return endLevel; }
    public void setEndLevel(int endLevel) { this.endLevel = endLevel; }
}
