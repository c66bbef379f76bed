// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.plugin;

import byps.RemoteException;

import de.elo.ix.client.IXServerEventsContext;

/**
 * Creates the dynamic keyword list named by a mask line's path.
 */
public interface DynamicKeywordEventsFactory {
    DynamicKeywordEvents create(IXServerEventsContext ec, String path) throws RemoteException;
}
