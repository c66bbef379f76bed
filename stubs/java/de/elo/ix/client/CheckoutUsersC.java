// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class CheckoutUsersC {
    public static final CheckoutUsersZ BY_IDS = new CheckoutUsersZ();
    public static final CheckoutUsersZ BY_IDS_RAW = new CheckoutUsersZ();
    public static final CheckoutUsersZ GROUPS_OF_MEMBER = new CheckoutUsersZ();
    public static final CheckoutUsersZ GROUPS_OF_MEMBER_RECURSIVE = new CheckoutUsersZ();
    public static final CheckoutUsersZ MEMBERS_OF_GROUP = new CheckoutUsersZ();
}
