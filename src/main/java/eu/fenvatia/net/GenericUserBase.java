/*
 * Base principal holding an id, a sorted attribute map and a list of delegation rights; the
 * getters hand out the live collections.
 */
package eu.fenvatia.net;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeMap;

public class GenericUserBase implements IPrincipalObject {

    /**
     * Compares ignoring case first and breaks ties by exact case, so "UID" and "uid" stay separate
     * keys that sort side by side; get only finds a value under its exact spelling.
     */
    public final Comparator<String> ID_IGN_CASE_COMP = new Comparator<String>() {
        public int compare(String s1, String s2) {
            int result = s1.compareToIgnoreCase(s2);
            if (result == 0)
                result = s1.compareTo(s2);
            return result;
        }
    };


    protected TreeMap<String, Object> attributes = new TreeMap<String, Object>(ID_IGN_CASE_COMP);
    protected ArrayList<AclItem> delegationRights = new ArrayList<AclItem>();
    protected String id = null;

    @Override
    public ArrayList<AclItem> getDelegationRights() {
        return delegationRights;
    }

    @Override
    public void setDelegationRights(ArrayList<AclItem> rights) {
        delegationRights = rights;
    }

    @Override
    public TreeMap<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public Object getAttribute(String attrName) {
        return attributes.get(attrName);
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        // Mirrors the id into the "uid" attribute, which must be read back with that exact
        // lowercase key.
        this.attributes.put("uid", id);
    }
}
