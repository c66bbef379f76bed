// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

/**
 * Marker of the event and registered-function services a plug-in registers.
 */
public interface IXServerEvents {
}
