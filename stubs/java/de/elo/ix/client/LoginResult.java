// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class LoginResult {
    private ClientInfo clientInfo;

    public ClientInfo getClientInfo() { return clientInfo; }
    public void setClientInfo(ClientInfo clientInfo) { this.clientInfo = clientInfo; }
}
