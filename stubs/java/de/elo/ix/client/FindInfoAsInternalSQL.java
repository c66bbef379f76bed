// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class FindInfoAsInternalSQL {
    private String fromTables;
    private String whereClause;

    public String getFromTables() { return fromTables; }
    public void setFromTables(String fromTables) { this.fromTables = fromTables; }
    public String getWhereClause() { return whereClause; }
    public void setWhereClause(String whereClause) { this.whereClause = whereClause; }
}
