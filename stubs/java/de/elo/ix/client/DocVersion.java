// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class DocVersion {
    private FileData fileData;
    private String url;

    public FileData getFileData() { return fileData; }
    public void setFileData(FileData fileData) { this.fileData = fileData; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
