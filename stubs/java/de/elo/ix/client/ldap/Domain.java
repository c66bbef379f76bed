// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.ldap;

import java.util.ArrayList;
import java.util.List;

public class Domain {
    private String name;
    private String domainPrefix;
    private String defaultUserName;
    private String defaultUserPasswordEncr;
    private List<Server> servers = new ArrayList<>();
    private ArrayList<String> groupSearchDNList = new ArrayList<>();
    private String requiredGroup;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDomainPrefix() { return domainPrefix; }
    public String getDefaultUserName() { return defaultUserName; }
    public String getDefaultUserPasswordEncr() { return defaultUserPasswordEncr; }
    public List<Server> getServers() { return servers; }
    public ArrayList<String> getGroupSearchDNList() { return groupSearchDNList; }
    public String getRequiredGroup() { return requiredGroup; }
}
