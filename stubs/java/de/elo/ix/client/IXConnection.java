// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

import de.elo.ix.client.feed.FeedServiceAuth;

import hoststub.Host;
import hoststub.IXService;

/**
 * A client session on the host, bound to one user.
 */
public class IXConnection {
    private final UserInfo user;
    private final LoginResult loginResult = new LoginResult();
    private final IXService service;
    private final IXServerEventsContext context;
    private BClient_Indexserver bclient = new BClient_Indexserver();
    private boolean closed;

    public IXConnection(Host host, UserInfo user, String ticket) {
        this.user = user;
        ClientInfo ci = new ClientInfo();
        ci.setTicket(ticket);
        loginResult.setClientInfo(ci);
        this.context = new IXServerEventsContext(this);
        this.service = new IXService(host, this);
    }

    public IXConnIXServicePortIF_2 ix() {
        return service;
    }

    public FeedServiceAuth getFeedService() {
        return service;
    }

    public int getUserId() {
        return user.getId();
    }

    public String getUserName() {
        return user.getName();
    }

    /** The user of this session as read at login (host side). */
    public UserInfo getUserInfo() {
        return user;
    }

    /** The events context of this session (host side). */
    public IXServerEventsContext getContext() {
        return context;
    }

    public LoginResult getLoginResult() {
        return loginResult;
    }

    public String getVersion() {
        return Host.VERSION;
    }

    public int getMajorVersion() {
        return Integer.parseInt(Host.VERSION.split("\\.")[0]);
    }

    public String getEndpointUrl() {
        return Host.ENDPOINT_URL;
    }

    /** Ends the session; its service calls fail afterwards (host side). */
    public void close() {
        closed = true;
        bclient = null;
    }

    public boolean isClosed() {
        return closed;
    }
}
