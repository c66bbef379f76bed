/*
 * String-keyed HashMap with Object values that adds no behavior of its own.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import java.util.HashMap;

public class SimpleMap extends HashMap<String, Object> {
    private static final long   serialVersionUID = 1L;

}
