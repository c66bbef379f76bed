// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

/**
 * The public FindInfo offers more search criteria than these four, but this stub can carry only
 * these.
 */
public class FindInfo {
    private FindByIndex findByIndex;
    private FindChildren findChildren;
    private FindByType findByType;
    private FindOptions findOptions;

    public FindByIndex getFindByIndex() { return findByIndex; }
    public void setFindByIndex(FindByIndex findByIndex) { this.findByIndex = findByIndex; }
    public FindChildren getFindChildren() { return findChildren; }
    public void setFindChildren(FindChildren findChildren) { this.findChildren = findChildren; }
    public FindByType getFindByType() { return findByType; }
    public void setFindByType(FindByType findByType) { this.findByType = findByType; }
    public FindOptions getFindOptions() { return findOptions; }
    public void setFindOptions(FindOptions findOptions) { this.findOptions = findOptions; }
}
