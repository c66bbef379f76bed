// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.plugin;

import byps.RemoteException;

import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.WFDiagram;

/**
 * Hooks a workflow node runs when it is entered and left.
 */
public interface WorkflowNodeEvents {
    Object onEnterWorkflowNode(IXServerEventsContext ec, WFDiagram workflow, int nodeId) throws RemoteException;

    Object onExitWorkflowNode(IXServerEventsContext ec, WFDiagram workflow, int nodeId) throws RemoteException;
}
