// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

import java.util.List;

public class WFDelegateNodeInfo {
    private String flowId;
    private int nodeId;
    private String delegateToUserId;
    private List<String> delegateToUserIds;
    private int delegateNodeMoveX;
    private int delegateNodeMoveY;
    private boolean delegateParallel;
    private String delegateNodeName;

    public String getFlowId() { return flowId; }
    public void setFlowId(String flowId) { this.flowId = flowId; }
    public int getNodeId() { return nodeId; }
    public void setNodeId(int nodeId) { this.nodeId = nodeId; }
    public String getDelegateToUserId() { return delegateToUserId; }
    public void setDelegateToUserId(String delegateToUserId) { this.delegateToUserId = delegateToUserId; }
    public List<String> getDelegateToUserIds() { return delegateToUserIds; }
    public void setDelegateToUserIds(List<String> delegateToUserIds) { this.delegateToUserIds = delegateToUserIds; }
    /**
     * The stub has only setters for the two move offsets, while the public class also has getters
     * for them, so the values cannot be read back here.
     */
    public void setDelegateNodeMoveX(int delegateNodeMoveX) { this.delegateNodeMoveX = delegateNodeMoveX; }
    public void setDelegateNodeMoveY(int delegateNodeMoveY) { this.delegateNodeMoveY = delegateNodeMoveY; }
    public boolean isDelegateParallel() { return delegateParallel; }
    public void setDelegateParallel(boolean delegateParallel) { this.delegateParallel = delegateParallel; }
    public String getDelegateNodeName() { return delegateNodeName; }
    public void setDelegateNodeName(String delegateNodeName) { this.delegateNodeName = delegateNodeName; }
}
