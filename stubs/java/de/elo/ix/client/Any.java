// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class Any {
    private int type;
    private String stringValue;
    private byte[] byteArray;
    private Any[] anyArray;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getStringValue() { return stringValue; }
    public void setStringValue(String stringValue) { this.stringValue = stringValue; }
    public byte[] getByteArray() { return byteArray; }
    public void setByteArray(byte[] byteArray) { this.byteArray = byteArray; }
    public Any[] getAnyArray() { return anyArray; }
    public void setAnyArray(Any[] anyArray) { this.anyArray = anyArray; }
}
