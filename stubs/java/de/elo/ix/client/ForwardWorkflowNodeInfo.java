// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

import java.util.List;

public class ForwardWorkflowNodeInfo {
    private boolean terminateWorkflow;
    private WFNode node;
    private List<Integer> successorNodesToActivate;

    public boolean isTerminateWorkflow() { return terminateWorkflow; }
    public void setTerminateWorkflow(boolean terminateWorkflow) { this.terminateWorkflow = terminateWorkflow; }
    public WFNode getNode() { return node; }
    public void setNode(WFNode node) { this.node = node; }
    public List<Integer> getSuccessorNodesToActivate() { return successorNodesToActivate; }
    public void setSuccessorNodesToActivate(List<Integer> successorNodesToActivate) { this.successorNodesToActivate = successorNodesToActivate; }
}
