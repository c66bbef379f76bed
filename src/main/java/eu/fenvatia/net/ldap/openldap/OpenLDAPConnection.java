package eu.fenvatia.net.ldap.openldap;

import eu.fenvatia.net.ldap.LDAPConnection;

import java.util.ArrayList;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

/**
 * The default connection class of LDAPSyncConfig (loaded by name). Its naming contexts are the
 * "namingContexts" values of the server's root DSE; the first one is the default.
 */
public class OpenLDAPConnection extends LDAPConnection {

    /**
     * Returns null when the root DSE lists no naming context.
     */
    @Override
    public String getDefaultNamingContext() {
        String[] contexts = getNamingContexts();
        return contexts.length > 0 ? contexts[0] : null;
    }

    /**
     * Binds with the connection's user. A failing bind or read throws an IllegalStateException
     * that wraps the NamingException.
     */
    @Override
    public String[] getNamingContexts() {
        ArrayList<String> ret = new ArrayList<String>();
        DirContext ctx = null;
        try {
            ctx = getLDAPContext();
            Attribute attr = ctx.getAttributes("", new String[] { "namingContexts" }).get("namingContexts");
            if (attr != null) {
                NamingEnumeration<?> values = attr.getAll();
                while (values.hasMore()) {
                    ret.add(values.next().toString());
                }
                values.close();
            }
        } catch (NamingException ex) {
            throw new IllegalStateException("Cannot read the naming contexts of " + getLdapURL(), ex);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException ex) {
                    ex.toString();
                }
            }
        }
        return ret.toArray(new String[0]);
    }
}
