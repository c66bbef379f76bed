package eu.fenvatia.net.ldap;

import eu.fenvatia.net.GenericUserBase;

/**
 * A posixAccount entry. The uid is the principal's id; DN, cn and displayName are kept in the
 * attributes.
 */
public class LDAPUser extends GenericUserBase implements LDAPObject {

    private int gidNumber = 0;

    @Override
    public void setDistinguishedName(String dn) {
        attributes.put("distinguishedName", dn);
    }

    @Override
    public void setCommonName(String commonName) {
        attributes.put("cn", commonName);
    }

    public void setDisplayName(String displayName) {
        attributes.put("displayName", displayName);
    }

    /**
     * Same as getId.
     */
    public String getUid() {
        return getId();
    }

    /**
     * Same as setId, which also stores the value under "uid".
     */
    public void setUid(String uid) {
        setId(uid);
    }

    public int getGidNumber() {
        return gidNumber;
    }

    public void setGidNumber(int gidNumber) {
        this.gidNumber = gidNumber;
    }
}
