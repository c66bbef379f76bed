// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class WFNodeAssoc {
    private int nodeFrom;
    private int nodeTo;
    private int type;

    public int getNodeFrom() { return nodeFrom; }
    public void setNodeFrom(int nodeFrom) { this.nodeFrom = nodeFrom; }
    public int getNodeTo() { return nodeTo; }
    public void setNodeTo(int nodeTo) { this.nodeTo = nodeTo; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
