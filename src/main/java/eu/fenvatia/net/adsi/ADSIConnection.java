package eu.fenvatia.net.adsi;

import eu.fenvatia.net.ldap.LDAPTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads users and groups from Active Directory through JNDI. Every call binds with the user and
 * password given to the constructor (simple bind, the name as AD takes it: "DOMAIN\\user",
 * "user@domain" or a DN), so a wrong password throws an AuthenticationException; an empty
 * password is refused before the bind. An empty user name binds anonymously. Search filters,
 * attribute names, timeouts and the JNDI environment are those of ADSIDomain.
 */
public class ADSIConnection {

    private static Logger logger = LoggerFactory.getLogger(ADSIConnection.class);

    /**
     * Finds a group by its cn or sAMAccountName.
     */
    private static final String GROUP_BY_NAME_FILTER = "(&(objectCategory=group)(|(cn={0})(sAMAccountName={0})))";
    private static final String SAM_ACCOUNT_NAME = "sAMAccountName";

    private final String ldapUrl;
    private final String userName;
    private final String password;
    private String namingContext = null;

    public ADSIConnection(String ldapUrl, String userName, String password) {
        this.ldapUrl = ldapUrl;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Binds and, unless known, reads the naming context from the root DSE: defaultNamingContext,
     * or the first namingContexts value when the server has none.
     */
    public void checkNamingContext() throws NamingException {
        if (LDAPTools.isEmptyString(namingContext)) {
            DirContext ctx = getContext(new ADSIDomain());
            try {
                namingContext(ctx);
            } finally {
                ctx.close();
            }
        }
    }

    public String getNamingContext() {
        return namingContext;
    }

    /**
     * Looks the account up under the naming context. "DOMAIN\\user" and "user@domain" are
     * searched by their user part with the person filter; if that finds nothing and the account
     * holds an "@", it is searched with the mail filter. Throws NameNotFoundException when no
     * entry matches.
     *
     * @param domain filters, attribute names and group nesting; null for ADSIDomain's defaults
     * @param groupSearchDNs null or empty: the groups are the user's memberOf values; otherwise
     *        the groups found with the group filter under each of these DNs
     */
    public ADSIUserInfo getUserInfo(String account, ADSIDomain domain, ArrayList<String> groupSearchDNs) throws NamingException {
        ADSIDomain cfg = domain != null ? domain : new ADSIDomain();
        String[] attrs = { cfg.getAttributeForUserPropOS(), "cn", cfg.getAttributeNameMail() };
        DirContext ctx = getContext(cfg);
        try {
            String base = namingContext(ctx);
            ArrayList<SearchResult> found = search(ctx, cfg, base, cfg.getSearchFilterForPerson(), accountName(account), attrs);
            if (found.isEmpty() && account.contains("@")) {
                found = search(ctx, cfg, base, cfg.getSearchFilterForMail(), account, attrs);
            }
            if (found.isEmpty()) {
                throw new NameNotFoundException("User not found: " + account);
            }
            Attributes a = found.get(0).getAttributes();
            ADSIUserInfo ret = new ADSIUserInfo(first(a, cfg.getAttributeForUserPropOS()), first(a, "cn"), first(a, cfg.getAttributeNameMail()));
            int nesting = cfg.getMaxGroupNesting() != null ? cfg.getMaxGroupNesting() : 0;
            collectGroups(ctx, cfg, found.get(0).getNameInNamespace(), groupSearchDNs, nesting, ret.getGroups());
            return ret;
        } finally {
            ctx.close();
        }
    }

    /**
     * The users among the members of the group with this cn or sAMAccountName. Member groups are
     * expanded when recursive and left out otherwise. Throws NameNotFoundException when no
     * such group exists.
     */
    public ADSIUserInfo[] getGroupMembers(String groupName, boolean recursive) throws NamingException {
        ADSIDomain cfg = new ADSIDomain();
        DirContext ctx = getContext(cfg);
        try {
            ArrayList<SearchResult> found = search(ctx, cfg, namingContext(ctx), GROUP_BY_NAME_FILTER, groupName, new String[] { "member" });
            if (found.isEmpty()) {
                throw new NameNotFoundException("Group not found: " + groupName);
            }
            ArrayList<ADSIUserInfo> ret = new ArrayList<ADSIUserInfo>();
            HashSet<String> seen = new HashSet<String>();
            seen.add(found.get(0).getNameInNamespace().toLowerCase());
            collectMembers(ctx, cfg, found.get(0).getAttributes().get("member"), recursive, ret, seen);
            return ret.toArray(new ADSIUserInfo[0]);
        } finally {
            ctx.close();
        }
    }

    private void collectGroups(DirContext ctx, ADSIDomain cfg, String memberDN, ArrayList<String> groupSearchDNs, int nesting,
            ArrayList<ADSIGroupMembership> groups) throws NamingException {
        ArrayList<String> groupDNs = new ArrayList<String>();
        if (groupSearchDNs == null || groupSearchDNs.isEmpty()) {
            String memberOf = cfg.getAttributeNameMemberOf();
            groupDNs = values(ctx.getAttributes(new LdapName(memberDN), new String[] { memberOf }).get(memberOf));
        } else {
            for (String base : groupSearchDNs) {
                for (SearchResult sr : search(ctx, cfg, base, cfg.getSearchFilterForGroups(), memberDN, new String[] { "cn" })) {
                    groupDNs.add(sr.getNameInNamespace());
                }
            }
        }
        for (String groupDN : groupDNs) {
            if (containsGroup(groups, groupDN)) {
                continue;
            }
            ADSIGroupMembership group = new ADSIGroupMembership();
            group.setDistinguishedName(groupDN);
            try {
                Attributes a = ctx.getAttributes(new LdapName(groupDN), new String[] { "cn", SAM_ACCOUNT_NAME });
                group.setCommonName(first(a, "cn"));
                group.setSAMAccountName(first(a, SAM_ACCOUNT_NAME));
            } catch (NamingException ex) {
                // e.g. a group of another domain: keep what the DN tells
                logger.debug("Cannot read group " + groupDN + ": " + ex.getMessage());
                group.setCommonName(LDAPTools.getCommonName(groupDN));
            }
            groups.add(group);
            if (nesting > 0) {
                collectGroups(ctx, cfg, groupDN, groupSearchDNs, nesting - 1, groups);
            }
        }
    }

    private void collectMembers(DirContext ctx, ADSIDomain cfg, Attribute member, boolean recursive, ArrayList<ADSIUserInfo> users,
            HashSet<String> seen) throws NamingException {
        String mail = cfg.getAttributeNameMail();
        String sam = cfg.getAttributeForUserPropOS();
        for (String dn : values(member)) {
            if (!seen.add(dn.toLowerCase())) {
                continue;
            }
            Attributes a;
            try {
                a = ctx.getAttributes(new LdapName(dn), new String[] { "objectClass", sam, "cn", mail, "member" });
            } catch (NamingException ex) {
                logger.warn("Cannot read group member " + dn + ": " + ex.getMessage());
                continue;
            }
            if (values(a.get("objectClass")).stream().anyMatch(c -> c.equalsIgnoreCase("group"))) {
                if (recursive) {
                    collectMembers(ctx, cfg, a.get("member"), true, users, seen);
                }
            } else {
                users.add(new ADSIUserInfo(first(a, sam), first(a, "cn"), first(a, mail)));
            }
        }
    }

    private DirContext getContext(ADSIDomain cfg) throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>(cfg.getInitialContextEnvironment());
        env.put(Context.PROVIDER_URL, ldapUrl);
        if (ldapUrl.indexOf(":636") != -1) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        if (cfg.getConnectionTimeoutSeconds() != null) {
            env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(cfg.getConnectionTimeoutSeconds() * 1000));
        }
        if (LDAPTools.isEmptyString(userName)) {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        } else {
            // A simple bind with a name and no password is an unauthenticated bind, which some
            // servers accept: it must never pass as a password check.
            if (LDAPTools.isEmptyString(password)) {
                throw new AuthenticationException("Empty password for " + userName);
            }
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, userName);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        return new InitialDirContext(env);
    }

    private String namingContext(DirContext ctx) throws NamingException {
        if (LDAPTools.isEmptyString(namingContext)) {
            Attributes rootDSE = ctx.getAttributes("", new String[] { "defaultNamingContext", "namingContexts" });
            namingContext = first(rootDSE, "defaultNamingContext");
            if (namingContext.isEmpty()) {
                namingContext = first(rootDSE, "namingContexts");
            }
            if (namingContext.isEmpty()) {
                throw new NamingException("No naming context in the root DSE of " + ldapUrl);
            }
        }
        return namingContext;
    }

    /**
     * Subtree search; {0} in the filter is replaced by the escaped value.
     */
    private ArrayList<SearchResult> search(DirContext ctx, ADSIDomain cfg, String base, String filter, String value, String[] attrs)
            throws NamingException {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(attrs);
        if (cfg.getSearchTimeLimitSecondsInteger() != null) {
            sc.setTimeLimit(cfg.getSearchTimeLimitSecondsInteger() * 1000);
        }
        ArrayList<SearchResult> ret = new ArrayList<SearchResult>();
        NamingEnumeration<SearchResult> results = ctx.search(new LdapName(base), filter, new Object[] { value }, sc);
        try {
            while (results.hasMore()) {
                ret.add(results.next());
            }
        } catch (PartialResultException ex) {
            // AD ends a search under the domain root with referrals to other partitions
            logger.debug("Search ended with referrals: " + ex.getMessage());
        } finally {
            results.close();
        }
        return ret;
    }

    /**
     * "DOMAIN\\user" and "user@domain" give "user".
     */
    private static String accountName(String account) {
        int pos = account.indexOf('\\');
        if (pos != -1) {
            return account.substring(pos + 1);
        }
        pos = account.indexOf('@');
        return pos != -1 ? account.substring(0, pos) : account;
    }

    private static boolean containsGroup(ArrayList<ADSIGroupMembership> groups, String dn) {
        for (ADSIGroupMembership group : groups) {
            if (group.getDistinguishedName().equalsIgnoreCase(dn)) {
                return true;
            }
        }
        return false;
    }

    private static ArrayList<String> values(Attribute attr) throws NamingException {
        ArrayList<String> ret = new ArrayList<String>();
        if (attr != null) {
            NamingEnumeration<?> en = attr.getAll();
            while (en.hasMore()) {
                ret.add(en.next().toString());
            }
            en.close();
        }
        return ret;
    }

    /**
     * The first value of the attribute, or "" when there is none.
     */
    private static String first(Attributes attrs, String name) throws NamingException {
        Attribute attr = attrs.get(name);
        return attr != null && attr.size() > 0 ? attr.get().toString() : "";
    }
}
