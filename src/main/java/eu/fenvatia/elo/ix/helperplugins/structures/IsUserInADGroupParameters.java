package eu.fenvatia.elo.ix.helperplugins.structures;

/**
 * Asks whether a user is a member of an AD group. domainName selects the configured domain by
 * prefix or name; null or empty takes the first domain.
 */
public class IsUserInADGroupParameters {
    private String userName;
    private String groupName;
    private String domainName;
    private boolean recursive = true;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }
}
