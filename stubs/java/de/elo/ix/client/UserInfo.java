// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The public UserInfo has more fields than these, but this stub keeps only these.
 */
public class UserInfo {
    private int id;
    private String name;
    private String guid;
    private String desc;
    private int type;
    private int flags;
    private int flags2;
    private int superiorId;
    private int parent;
    private int[] groupList = new int[0];
    private int[] orgUnitIds;
    private String keylist;
    private String lastLoginIso;
    private String tStamp;
    private String pwd;
    private String[] userProps = new String[4];
    private Map<String, String> ldapProperties = new HashMap<>();

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }
    public int getFlags2() { return flags2; }
    public void setFlags2(int flags2) { this.flags2 = flags2; }
    public int getSuperiorId() { return superiorId; }
    public void setSuperiorId(int superiorId) { this.superiorId = superiorId; }
    public int getParent() { return parent; }
    public void setParent(int parent) { this.parent = parent; }
    public int[] getGroupList() { return groupList; }
    public void setGroupList(int[] groupList) { this.groupList = groupList; }
    public int[] getOrgUnitIds() { return orgUnitIds; }
    public void setOrgUnitIds(int[] orgUnitIds) { this.orgUnitIds = orgUnitIds; }
    public String getKeylist() { return keylist; }
    public void setKeylist(String keylist) { this.keylist = keylist; }
    public String getLastLoginIso() { return lastLoginIso; }
    public void setLastLoginIso(String lastLoginIso) { this.lastLoginIso = lastLoginIso; }
    public String getTStamp() { return tStamp; }
    public void setTStamp(String tStamp) { this.tStamp = tStamp; }
    public String getPwd() { return pwd; }
    public void setPwd(String pwd) { this.pwd = pwd; }
    public String[] getUserProps() { return userProps; }
    public void setUserProps(String[] userProps) { this.userProps = userProps; }
    public Map<String, String> getLdapProperties() { return ldapProperties; }
    public void setLdapProperties(Map<String, String> ldapProperties) { this.ldapProperties = ldapProperties; }
}
