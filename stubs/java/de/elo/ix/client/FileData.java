// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class FileData {
    private String contentType;
    private byte[] data;

    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }

    public java.io.InputStream getStream() { return data == null ? null : new java.io.ByteArrayInputStream(data); }
}
