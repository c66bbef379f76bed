// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

import byps.RemoteException;

import hoststub.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens client sessions on the host by user name and password.
 */
public class IXConnFactory {
    private final List<IXConnection> opened = new ArrayList<>();

    /** url, appName and appVersion identify the client; the stand-in has one host. */
    public IXConnFactory(String url, String appName, String appVersion) {
    }

    /**
     * Logs user in with pwd from computerName; with a runAsUser the session belongs to that user.
     */
    public IXConnection create(String user, String pwd, String computerName, String runAsUser) throws RemoteException {
        IXConnection conn = Host.get().connect(user, pwd, computerName, runAsUser);
        opened.add(conn);
        return conn;
    }

    /** Closes the sessions this factory opened. */
    public void done() {
        for (IXConnection conn : opened) {
            conn.close();
        }
        opened.clear();
    }
}
