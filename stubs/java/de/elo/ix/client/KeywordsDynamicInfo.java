// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class KeywordsDynamicInfo {
    private Sord sord;
    private DocMaskLine maskLineFocus;

    public Sord getSord() { return sord; }
    public void setSord(Sord sord) { this.sord = sord; }
    public DocMaskLine getMaskLineFocus() { return maskLineFocus; }
    public void setMaskLineFocus(DocMaskLine maskLineFocus) { this.maskLineFocus = maskLineFocus; }
}
