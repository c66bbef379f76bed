/*
 * A map from string keys to LDAP objects that collects the entries found during a sync and lets
 * the caller pull them out again. The caller can take objects of one exact class, or look up a
 * group by its gid. It also holds a second, untyped map for search keys, which is created empty
 * and handed out as is.
 */
package eu.fenvatia.net.ldap;

import java.util.ArrayList;
import java.util.HashMap;

public class LDAPObjectCache extends HashMap<String,LDAPObject>
{

    private HashMap searchKeyDNLookup=null;
	
    public LDAPObjectCache() {
        super();
        this.searchKeyDNLookup = new HashMap();
    }
    
    public HashMap getSearchKeyDNLookup() {
        return this.searchKeyDNLookup;
    }

    /**
     * Matches on exact class equality, so subclasses of clazz are left out. Returns a new list,
     * which is empty when nothing matches.
     */
    public ArrayList<LDAPObject> filter(Class clazz) {
        ArrayList<LDAPObject> ret = new ArrayList<LDAPObject>();
        for(LDAPObject obj : this.values()) {
            if(obj.getClass().equals(clazz)) {
                ret.add(obj);
            }
        }
        return ret;
    }
    /**
     * Scans every value and returns the first group whose gid equals groupId, ignoring case, or
     * null if none does. groupId must be non-null, and groups without a gid are skipped.
     */
    public LDAPGroup findGroupById(String groupId) {
        LDAPGroup ret = null;
        for(LDAPObject obj : this.values()) {
            if(obj instanceof LDAPGroup == false) {
                continue;
            }

            LDAPGroup group = (LDAPGroup)obj;
            if(group.getGid() != null && group.getGid().compareToIgnoreCase(groupId) == 0) {
                ret = group;
                break;
            }
        }
        return ret;
    }

}
