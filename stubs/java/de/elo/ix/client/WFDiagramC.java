// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class WFDiagramC {
    public static final WFDiagramZ mbLean = new WFDiagramZ(0xFL);
    public static final WFDiagramZ mbAll = new WFDiagramZ(-1L);
    public static final WFDiagramZ mbOnlyLock = new WFDiagramZ(0L);
}
