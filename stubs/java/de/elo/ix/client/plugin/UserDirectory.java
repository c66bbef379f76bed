// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.plugin;

import byps.RemoteException;

import de.elo.ix.client.UserInfo;

/**
 * A plug-in service the host asks first when a user logs in.
 */
public interface UserDirectory {
    /** Returned by authenticate when the host shall check the password itself. */
    UserInfo NOT_RESPONSIBLE_FOR_AUTHENTICATION = new UserInfo();

    /**
     * @return the user to log in, or NOT_RESPONSIBLE_FOR_AUTHENTICATION; throws if the login is refused
     */
    UserInfo authenticate(String loginName, String password, String runAsName) throws RemoteException;
}
