// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class CombineAclResult {
    private String sumAclStr;

    public String getSumAclStr() { return sumAclStr; }
    public void setSumAclStr(String sumAclStr) { this.sumAclStr = sumAclStr; }
}
