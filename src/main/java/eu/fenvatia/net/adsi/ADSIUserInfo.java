package eu.fenvatia.net.adsi;

import java.util.ArrayList;

/**
 * A directory user as ADSIConnection finds it. The strings are "" when the entry lacks the
 * attribute, and the group list is never null.
 */
public class ADSIUserInfo {

    private final String samAccountName;
    private final String commonName;
    private final String email;
    private final ArrayList<ADSIGroupMembership> groups = new ArrayList<ADSIGroupMembership>();

    public ADSIUserInfo(String samAccountName, String commonName, String email) {
        this.samAccountName = samAccountName;
        this.commonName = commonName;
        this.email = email;
    }

    public String getSAMAccountName() {
        return samAccountName;
    }

    public String getCommonName() {
        return commonName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the live list.
     */
    public ArrayList<ADSIGroupMembership> getGroups() {
        return groups;
    }
}
