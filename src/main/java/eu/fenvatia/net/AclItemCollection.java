/*
 * A named list of AclItem entries that adds nothing to ArrayList.
 */
package eu.fenvatia.net;

import java.util.ArrayList;

public class AclItemCollection extends ArrayList<AclItem> {
}
