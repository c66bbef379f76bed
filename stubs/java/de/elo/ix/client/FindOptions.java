// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class FindOptions {
    private String[] objIds;
    private boolean inclDeleted;

    public String[] getObjIds() { return objIds; }
    public void setObjIds(String[] objIds) { this.objIds = objIds; }
    public boolean isInclDeleted() { return inclDeleted; }
    public void setInclDeleted(boolean inclDeleted) { this.inclDeleted = inclDeleted; }
}
