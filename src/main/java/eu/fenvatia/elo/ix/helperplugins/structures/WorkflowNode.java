package eu.fenvatia.elo.ix.helperplugins.structures;

/**
 * A workflow node as JSON. nextPersonNodes holds the person nodes reached through split or
 * collect nodes and stays null otherwise.
 */
public class WorkflowNode {
    private int id;
    private String name;
    private String scriptName;
    private String userName;
    /**
     * The node's properties text (JSON) as the host delivers it.
     */
    private String scriptOptions;
    private WorkflowNodeType type;
    private WorkflowNode[] nextPersonNodes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setScriptOptions(String scriptOptions) {
        this.scriptOptions = scriptOptions;
    }

    public WorkflowNodeType getType() {
        return type;
    }

    public void setType(WorkflowNodeType type) {
        this.type = type;
    }

    public void setNextPersonNodes(WorkflowNode[] nextPersonNodes) {
        this.nextPersonNodes = nextPersonNodes;
    }
}
