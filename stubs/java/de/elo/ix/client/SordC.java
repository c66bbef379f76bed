// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class SordC {
    public static final SordZ mbOnlyId = new SordZ(0x1L);
    public static final SordZ mbOnlyGuid = new SordZ(0x2L);
    public static final SordZ mbMin = new SordZ(0xFFL);
    public static final SordZ mbLean = new SordZ(0xFFFFL);
    public static final SordZ mbAll = new SordZ(-1L);
    public static final SordZ mbOnlyUnlock = new SordZ(0L);
}
