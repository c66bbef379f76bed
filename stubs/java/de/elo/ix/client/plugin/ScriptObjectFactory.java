// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.plugin;

import byps.RemoteException;

/**
 * Helpers the host offers to plug-in code.
 */
public class ScriptObjectFactory {
    /** Throws an error that carries the given code as "[ELOIX:code]". */
    public void throwException(int code, String msg) throws RemoteException {
        throw new RemoteException("[ELOIX:" + code + "]" + msg);
    }
}
