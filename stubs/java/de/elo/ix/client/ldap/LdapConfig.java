// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.ldap;

import java.util.ArrayList;
import java.util.List;

public class LdapConfig {
    private List<Domain> domains = new ArrayList<>();
    private boolean createNewUser;
    private boolean assignGroups;
    private List<String> notResponsibleForUserOrGroupIds = new ArrayList<>();

    public List<Domain> getDomains() { return domains; }
    public boolean isCreateNewUser() { return createNewUser; }
    public boolean isAssignGroups() { return assignGroups; }
    public List<String> getNotResponsibleForUserOrGroupIds() { return notResponsibleForUserOrGroupIds; }
}
