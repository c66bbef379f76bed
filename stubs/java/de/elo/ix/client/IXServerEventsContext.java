// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

/**
 * The context of a client session that the host hands to the plug-in's events and functions.
 */
public class IXServerEventsContext {
    private final IXConnection conn;

    public IXServerEventsContext(IXConnection conn) {
        this.conn = conn;
    }

    /** The connection of this session (host side). */
    public IXConnection getConnection() {
        return conn;
    }

    public UserInfo getUser() {
        return conn == null ? null : conn.getUserInfo();
    }

    public ClientInfo getCi() {
        return conn == null ? null : conn.getLoginResult().getClientInfo();
    }
}
