// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class SordZ {
    private final long bset;

    public SordZ(long bset) { this.bset = bset; }
    public long getBset() { return bset; }
}
