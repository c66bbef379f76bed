/*
 * Holds one access-control entry: a user name paired with a rights bit mask built from the flag
 * constants. The no-argument constructor leaves the name null and the rights at READ.
 */
package eu.fenvatia.net;

public class AclItem {
    public static final int NORIGHTS = 0x00000000;
    public static final int READ = 0x00000001;
    public static final int WRITE = 0x00000002;
    public static final int EDIT = 0x00000004;
    public static final int LIST = 0x00000008;
    public static final int DELETE = 0x00000010;
    /**
     * ALL is the OR of every single right (1+2+4+8+0x10 = 0x1F); test one right with (rights &
     * EDIT) != 0.
     */
    public static final int ALL = 0x0000001F;

    private String userName = null;
    private int rights = READ;

    public AclItem() {
        super();
    }

    public AclItem(String userName, int rights) {
        this.userName = userName;
        this.rights = rights;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getRights() {
        return rights;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }


}
