// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.plugin;

import byps.RemoteException;

import java.util.HashMap;

/**
 * A plug-in service the host initializes after the start, with the webapp's config and data dirs.
 */
public interface InitializePlugin {
    void initialize(HashMap<String, String> indexserverOptions, String webappConfigDir, String webappDataDir) throws RemoteException;
}
