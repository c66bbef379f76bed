package eu.fenvatia.net.ldap;

import eu.fenvatia.net.IPrincipalObject;

/**
 * An entry collected by LDAPConnection: an LDAPUser or an LDAPGroup. Both keep the DN and the
 * common name in their attributes, under "distinguishedName" and "cn".
 */
public interface LDAPObject extends IPrincipalObject {

    public void setDistinguishedName(String dn);

    public void setCommonName(String commonName);
}
