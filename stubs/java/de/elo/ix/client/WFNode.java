// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class WFNode {
    private int id;
    private String name;
    private int type;
    private int userId;
    private String userName;
    private String properties;
    private String comment;
    private String onExit;
    private String formSpec;
    private String iconId;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getProperties() { return properties; }
    public void setProperties(String properties) { this.properties = properties; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getOnExit() { return onExit; }
    public void setOnExit(String onExit) { this.onExit = onExit; }
    public String getFormSpec() { return formSpec; }
    public void setFormSpec(String formSpec) { this.formSpec = formSpec; }
    public String getIconId() { return iconId; }
    public void setIconId(String iconId) { this.iconId = iconId; }
}
