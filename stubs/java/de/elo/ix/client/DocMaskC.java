// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class DocMaskC {
    public static final DocMaskZ mbAll = new DocMaskZ(-1L);
}
