// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class LockC {
    public static final LockZ NO = new LockZ();
    public static final LockZ YES = new LockZ();
    public static final LockZ IF_FREE = new LockZ();
    public static final LockZ FORCE = new LockZ();
}
