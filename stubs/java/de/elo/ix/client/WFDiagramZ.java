// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class WFDiagramZ {
    private final long bset;

    public WFDiagramZ(long bset) { this.bset = bset; }
    public long getBset() { return bset; }
}
