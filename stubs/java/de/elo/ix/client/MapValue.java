// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class MapValue extends KeyValue {
    private FileData blobValue;

    public FileData getBlobValue() { return blobValue; }
    public void setBlobValue(FileData blobValue) { this.blobValue = blobValue; }
}
