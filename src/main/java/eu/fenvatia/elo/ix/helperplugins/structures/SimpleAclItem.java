package eu.fenvatia.elo.ix.helperplugins.structures;

/**
 * One ACL entry as JSON: a user or group name and its rights as letters, e.g. "RWELDP"
 * (read, write, edit, list, delete, permission).
 */
public class SimpleAclItem {
    private String userName;
    private String rights;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRights() {
        return rights;
    }

    public void setRights(String rights) {
        this.rights = rights;
    }
}
