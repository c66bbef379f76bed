// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.plugin;

import byps.RemoteException;

import de.elo.ix.client.IXServerEventsContext;

/**
 * Creates the node hooks named by a workflow node's onEnter/onExit string.
 */
public interface WorkflowNodeEventsFactory {
    WorkflowNodeEvents create(IXServerEventsContext ec, String path) throws RemoteException;
}
