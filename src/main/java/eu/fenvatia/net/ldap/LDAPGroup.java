package eu.fenvatia.net.ldap;

import eu.fenvatia.net.GenericGroupBase;

/**
 * A posixGroup entry. Members are user uids; DN and cn are kept in the attributes.
 */
public class LDAPGroup extends GenericGroupBase implements LDAPObject {

    /**
     * The gidNumber as text; LDAPObjectCache.findGroupById compares it.
     */
    private String gid = null;

    @Override
    public void setDistinguishedName(String dn) {
        attributes.put("distinguishedName", dn);
    }

    @Override
    public void setCommonName(String commonName) {
        attributes.put("cn", commonName);
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }
}
