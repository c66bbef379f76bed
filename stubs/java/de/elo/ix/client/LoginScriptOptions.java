// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class LoginScriptOptions {
    private String clientName;

    public String getClientName() { return clientName; }
    public void setClientName(String clientName) { this.clientName = clientName; }
}
