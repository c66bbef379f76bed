// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class DocMaskZ {
    private final long bset;

    public DocMaskZ(long bset) { this.bset = bset; }
    public long getBset() { return bset; }
}
