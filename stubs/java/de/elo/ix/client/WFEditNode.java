// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class WFEditNode {
    private WFNode node;
    private WFNode[] succNodes = new WFNode[0];

    public WFNode getNode() { return node; }
    public void setNode(WFNode node) { this.node = node; }
    public WFNode[] getSuccNodes() { return succNodes; }
    public void setSuccNodes(WFNode[] succNodes) { this.succNodes = succNodes; }
}
