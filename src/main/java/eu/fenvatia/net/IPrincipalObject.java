/*
 * Contract for a principal: an id, an attribute map with single-name lookup, and a replaceable
 * list of delegation rights.
 */
package eu.fenvatia.net;

import java.util.ArrayList;
import java.util.TreeMap;

public interface IPrincipalObject {
    public TreeMap<String, Object> getAttributes();

    public Object getAttribute(String attrName);

    public String getId();

    public ArrayList<AclItem> getDelegationRights();

    public void setDelegationRights(ArrayList<AclItem> rights);


}
