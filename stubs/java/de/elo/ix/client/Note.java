// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class Note {
    private int type;
    private int color;
    private String desc;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
}
