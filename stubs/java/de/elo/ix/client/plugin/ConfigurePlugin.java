// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.plugin;

import byps.RemoteException;

/**
 * A plug-in service that takes a configuration string from an administration client.
 */
public interface ConfigurePlugin {
    String configure(String configString) throws RemoteException;
}
