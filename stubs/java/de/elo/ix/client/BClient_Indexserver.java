// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

/**
 * The transport client of a connection.
 */
public class BClient_Indexserver {
    /** Releases the transport; the stand-in's sessions have none, so there is nothing to release. */
    public void done() {
    }
}
