// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

public class CheckinUsersC {
    public static final CheckinUsersZ NOTHING = new CheckinUsersZ();
    public static final CheckinUsersZ NEW_USER = new CheckinUsersZ();
    public static final CheckinUsersZ WRITE = new CheckinUsersZ();
}
