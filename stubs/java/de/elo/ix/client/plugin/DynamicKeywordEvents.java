// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.plugin;

import byps.RemoteException;

import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.Sord;

import java.util.List;
import java.util.Map;

/**
 * A dynamic keyword list: opened for a sord and a mask line key, then read row by row.
 */
public interface DynamicKeywordEvents {
    void open(IXServerEventsContext ec, Sord sord, String key) throws RemoteException;

    void openMap(IXServerEventsContext ec, Map<String, String> data, String groupName) throws RemoteException;

    void close() throws RemoteException;

    boolean hasMoreRows() throws RemoteException;

    List<String> getNextRow() throws RemoteException;

    List<String> getHeader() throws RemoteException;

    List<String> getKeyNames() throws RemoteException;

    String getMessage() throws RemoteException;

    String getTitle() throws RemoteException;

    List<Map<String, String>> getColumnProperties() throws RemoteException;
}
