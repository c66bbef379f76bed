// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

/**
 * The public WFDiagram carries more fields than these, but this stub keeps only the ids, names,
 * object, template, nodes and matrix.
 */
public class WFDiagram {
    private int id;
    private String guid;
    private String name;
    private String objId;
    private int templateId;
    private String templateName;
    private WFNode[] nodes = new WFNode[0];
    private WFNodeMatrix matrix;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getObjId() { return objId; }
    public void setObjId(String objId) { this.objId = objId; }
    public int getTemplateId() { return templateId; }
    public void setTemplateId(int templateId) { this.templateId = templateId; }
    public String getTemplateName() { return templateName; }
    public void setTemplateName(String templateName) { this.templateName = templateName; }
    public WFNode[] getNodes() { return nodes; }
    public void setNodes(WFNode[] nodes) { this.nodes = nodes; }
    public WFNodeMatrix getMatrix() { return matrix; }
    public void setMatrix(WFNodeMatrix matrix) { this.matrix = matrix; }
}
