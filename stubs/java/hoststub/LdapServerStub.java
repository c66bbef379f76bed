// Stand-in for Active Directory (an LDAP server) on 127.0.0.1; not part of the plug-in.
package hoststub;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory directory on 127.0.0.1 filled from an LDIF file (its first entry is the domain's
 * root, e.g. dc=example,dc=local), with no schema checks. Like Active Directory it takes simple
 * binds by "DOMAIN\\user" (DOMAIN = the root's first dc) and "user@domain" (the userPrincipalName,
 * or the sAMAccountName at the domain's DNS name) besides DNs; an unknown account fails as invalid
 * credentials.
 */
public class LdapServerStub implements AutoCloseable {
    private final InMemoryDirectoryServer server;
    private final DN root;

    public LdapServerStub(File ldif, int port) throws Exception {
        try (LDIFReader reader = new LDIFReader(ldif)) {
            root = reader.readEntry().getParsedDN();
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(root);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                SimpleBindRequest bind = request.getRequest();
                String dn = accountDN(bind.getBindDN());
                if (dn != null) {
                    request.setRequest(new SimpleBindRequest(dn, bind.getPassword().getValue()));
                }
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldif);
        server.startListening();
    }

    /** The DN of an account named "DOMAIN\\user" or "user@domain"; null for any other name (a DN or none). */
    private String accountDN(String name) throws LDAPException {
        List<String> labels = new ArrayList<>();
        for (RDN rdn : root.getRDNs()) {
            labels.add(rdn.getAttributeValues()[0]);
        }
        Filter filter;
        int pos = name.indexOf('\\');
        if (pos > 0 && !name.contains("=")) {
            filter = name.substring(0, pos).equalsIgnoreCase(labels.get(0))
                    ? Filter.createEqualityFilter("sAMAccountName", name.substring(pos + 1)) : null;
        } else if (name.indexOf('@') > 0 && !name.contains("=")) {
            pos = name.indexOf('@');
            Filter upn = Filter.createEqualityFilter("userPrincipalName", name);
            filter = name.substring(pos + 1).equalsIgnoreCase(String.join(".", labels))
                    ? Filter.createORFilter(upn, Filter.createEqualityFilter("sAMAccountName", name.substring(0, pos))) : upn;
        } else {
            return null;
        }
        List<SearchResultEntry> found = filter == null ? new ArrayList<>()
                : server.search(root.toString(), SearchScope.SUB, filter).getSearchEntries();
        if (found.size() != 1) {
            throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "Unknown account " + name);
        }
        return found.get(0).getDN();
    }

    @Override
    public void close() {
        server.shutDown(true);
    }
}
