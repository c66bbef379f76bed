package eu.fenvatia.elo.ix.helperplugins.utils;

import java.util.TreeMap;

public class CollectionsUtils {

    /**
     * An empty TreeMap in natural key order, typed by the assignment.
     */
    public static <K, V> TreeMap<K, V> newTreeMap() {
        return new TreeMap<K, V>();
    }
}
