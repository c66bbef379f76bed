package eu.fenvatia.elo.ix.helperplugins;

/**
 * Entry of DBHelper's table cache. The cache is never filled yet, so it has no members.
 */
public class DBTableCacheEntry {
}
