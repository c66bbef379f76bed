// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class FindByIndex {
    private String maskId;
    private String name;
    private ObjKey[] objKeys;

    public String getMaskId() { return maskId; }
    public void setMaskId(String maskId) { this.maskId = maskId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public ObjKey[] getObjKeys() { return objKeys; }
    public void setObjKeys(ObjKey[] objKeys) { this.objKeys = objKeys; }
}
