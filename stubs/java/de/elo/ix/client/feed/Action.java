// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.feed;

public class Action {
    private EActionType type;
    private String objGuid;
    private String text;

    public EActionType getType() { return type; }
    public void setType(EActionType type) { this.type = type; }
    public String getObjGuid() { return objGuid; }
    public void setObjGuid(String objGuid) { this.objGuid = objGuid; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
