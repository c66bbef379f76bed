// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class FindResult {
    private Sord[] sords = new Sord[0];
    private String[] ids;
    private String searchId;
    private boolean moreResults;

    public Sord[] getSords() { return sords; }
    public void setSords(Sord[] sords) { this.sords = sords; }
    public String[] getIds() { return ids; }
    public String getSearchId() { return searchId; }
    public void setSearchId(String searchId) { this.searchId = searchId; }
    public boolean isMoreResults() { return moreResults; }
    public void setMoreResults(boolean moreResults) { this.moreResults = moreResults; }
}
