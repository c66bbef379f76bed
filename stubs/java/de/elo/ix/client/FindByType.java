// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class FindByType {
    private boolean typeStructures;
    private boolean typeDocuments;

    public boolean isTypeStructures() { return typeStructures; }
    public void setTypeStructures(boolean typeStructures) { this.typeStructures = typeStructures; }
    public boolean isTypeDocuments() { return typeDocuments; }
    public void setTypeDocuments(boolean typeDocuments) { this.typeDocuments = typeDocuments; }
}
