package eu.fenvatia.net.ldap;

/**
 * One entry of LDAPSyncConfig's filter list. A bean with setters, so XMLSerializer can fill it.
 */
public class LDAPFilter {

    private FilterType type = FilterType.SearchString;
    private String filterString = null;
    /**
     * Empty or null means the connection's naming context.
     */
    private String searchBase = null;
    private boolean subTree = false;
    /**
     * Greater than 0 maps member uids that are not DNs to user DNs.
     */
    private int groupRecursionLevels = 0;

    public FilterType getType() {
        return type;
    }

    public void setType(FilterType type) {
        this.type = type;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    public String getSearchBase() {
        return searchBase;
    }

    public void setSearchBase(String searchBase) {
        this.searchBase = searchBase;
    }

    public boolean isSubTree() {
        return subTree;
    }

    public void setSubTree(boolean subTree) {
        this.subTree = subTree;
    }

    public int getGroupRecursionLevels() {
        return groupRecursionLevels;
    }

    public void setGroupRecursionLevels(int groupRecursionLevels) {
        this.groupRecursionLevels = groupRecursionLevels;
    }
}
