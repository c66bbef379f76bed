package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

/**
 * Parameters for forwarding or delegating a workflow node, read from JSON by fromJson. With
 * delegateUsers set the node is delegated, otherwise it is forwarded.
 */
public class ForwardWorkflowParameters {
    private String workflowId;
    private int nodeId;
    /**
     * User ids or names to delegate the node to.
     */
    private String[] delegateUsers;
    /**
     * Successor nodes to activate, each given by id or name. Empty or null activates all.
     */
    private String[] activationNodes;
    private String delegateNodeName;
    private String noteText;
    /**
     * Color of the note, e.g. "#RRGGBB" (java.awt.Color.decode).
     */
    private String noteColor;

    public static ForwardWorkflowParameters fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, ForwardWorkflowParameters.class);
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public String[] getDelegateUsers() {
        return delegateUsers;
    }

    public String[] getActivationNodes() {
        return activationNodes;
    }

    public String getDelegateNodeName() {
        return delegateNodeName;
    }

    public String getNoteText() {
        return noteText;
    }

    public String getNoteColor() {
        return noteColor;
    }
}
