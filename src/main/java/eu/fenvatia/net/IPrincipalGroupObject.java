/*
 * Contract for principals that expose a group member list.
 */
package eu.fenvatia.net;

import java.util.ArrayList;

public interface IPrincipalGroupObject {
    public ArrayList<String> getGroupMembers();

}
