// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class EditInfo {
    private Sord sord;

    public Sord getSord() { return sord; }
    public void setSord(Sord sord) { this.sord = sord; }
}
