// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class ArcPath {
    private IdName[] path = new IdName[0];
    private String pathAsString;

    public IdName[] getPath() { return path; }
    public void setPath(IdName[] path) { this.path = path; }
    public String getPathAsString() { return pathAsString; }
    public void setPathAsString(String pathAsString) { this.pathAsString = pathAsString; }
}
