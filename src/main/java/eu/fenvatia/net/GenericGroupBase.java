/*
 * A principal that also keeps a list of member strings, returned directly so callers change it in
 * place.
 */
package eu.fenvatia.net;

import java.util.ArrayList;

public class GenericGroupBase extends GenericUserBase implements IPrincipalGroupObject {
    private ArrayList<String> groupMembers = new ArrayList<String>();

    @Override
    public ArrayList<String> getGroupMembers() {
        return groupMembers;
    }


}
