// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

/**
 * The public Sord carries more fields, such as its dates, owner id and lock id, but this stub
 * keeps only these.
 */
public class Sord {
    private int id;
    private String guid;
    private String name;
    private String desc;
    private int mask;
    private String maskName;
    private int parentId;
    private int type;
    private int kind;
    private String ownerName;
    private String acl;
    private AclItem[] aclItems;
    private ObjKey[] objKeys = new ObjKey[0];
    private ArcPath[] refPaths = new ArcPath[0];
    private DocVersion docVersion;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public int getMask() { return mask; }
    public void setMask(int mask) { this.mask = mask; }
    public String getMaskName() { return maskName; }
    public void setMaskName(String maskName) { this.maskName = maskName; }
    public int getParentId() { return parentId; }
    public void setParentId(int parentId) { this.parentId = parentId; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getKind() { return kind; }
    public void setKind(int kind) { this.kind = kind; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public String getAcl() { return acl; }
    public void setAcl(String acl) { this.acl = acl; }
    public AclItem[] getAclItems() { return aclItems; }
    public void setAclItems(AclItem[] aclItems) { this.aclItems = aclItems; }
    public ObjKey[] getObjKeys() { return objKeys; }
    public void setObjKeys(ObjKey[] objKeys) { this.objKeys = objKeys; }
    public ArcPath[] getRefPaths() { return refPaths; }
    public void setRefPaths(ArcPath[] refPaths) { this.refPaths = refPaths; }
    public DocVersion getDocVersion() { return docVersion; }
    public void setDocVersion(DocVersion docVersion) { this.docVersion = docVersion; }
}
