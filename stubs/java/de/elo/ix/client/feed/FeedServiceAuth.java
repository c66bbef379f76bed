// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.feed;

import byps.RemoteException;

public interface FeedServiceAuth {
    Action createAction(EActionType type, String objGuid) throws RemoteException;
    void checkinAction(Action action, ActionZ z) throws RemoteException;
}
