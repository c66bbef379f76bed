// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.plugin;

import byps.RemoteException;

import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindInfoAsInternalSQL;
import de.elo.ix.client.IXServerEvents;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.LockZ;
import de.elo.ix.client.LoginScriptOptions;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.WFDiagram;

/**
 * Base of an IXServerEvents service: the events the host fires, each doing nothing unless overridden.
 * Its public methods named RF_<name> are the registered functions clients call.
 */
public class IXServerEventsBase implements IXServerEvents {
    protected PluginActivator activator;

    public IXServerEventsBase(PluginActivator activator) {
        this.activator = activator;
    }

    public void onBeforeLogin(IXServerEventsContext ec, String userName, LoginScriptOptions options) throws RemoteException {
    }

    public void onAfterLogin(IXServerEventsContext ec, String userName, LoginScriptOptions options) throws RemoteException {
    }

    public void onAfterCheckinSord(IXServerEventsContext ec, Sord sord, Sord sordDB, Sord parentSord, SordZ sordZ, LockZ lockZ) throws RemoteException {
    }

    public void onBeforeStartWorkFlow(IXServerEventsContext ec, WFDiagram workflow, Sord sord, SordZ sordZ) throws RemoteException {
    }

    public void onBeforeFindSordsInternalSQL(IXServerEventsContext ec, FindInfo fi, SordZ sordZ, FindInfoAsInternalSQL findSql) throws RemoteException {
    }

    public void onBeforeRefSord(IXServerEventsContext ec, Sord parentSordOld, Sord parentSordNew, Sord sord, int manSortIndex) throws RemoteException {
    }
}
