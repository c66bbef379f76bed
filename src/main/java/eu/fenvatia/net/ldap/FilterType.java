package eu.fenvatia.net.ldap;

/**
 * How an LDAPFilter's filter string is read: as the DN of one entry, or as an LDAP search filter.
 */
public enum FilterType {
    DistinguishedName,
    SearchString
}
