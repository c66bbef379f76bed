// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class WFNodeMatrix {
    private WFNodeAssoc[] assocs = new WFNodeAssoc[0];

    public WFNodeAssoc[] getAssocs() { return assocs; }
    public void setAssocs(WFNodeAssoc[] assocs) { this.assocs = assocs; }
}
