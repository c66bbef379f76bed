// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

/**
 * The public DocMask has more fields than these, such as flags and its ACL, but this stub keeps
 * only these five.
 */
public class DocMask {
    private int id;
    private String name;
    private String guid;
    private int dataOrganisation;
    private DocMaskLine[] lines = new DocMaskLine[0];

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public int getDataOrganisation() { return dataOrganisation; }
    public void setDataOrganisation(int dataOrganisation) { this.dataOrganisation = dataOrganisation; }
    public DocMaskLine[] getLines() { return lines; }
    public void setLines(DocMaskLine[] lines) { this.lines = lines; }
}
