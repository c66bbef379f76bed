// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client.plugin;

import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.jscript.DBConnection;

import hoststub.Host;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Base of a plug-in's bundle activator: the plug-in's access to the host (connections, database,
 * service registry).
 */
public abstract class PluginActivator implements BundleActivator {
    private BundleContext context;
    private final List<Class<?>> registered = new ArrayList<>();

    @Override
    public void start(BundleContext context) throws Exception {
        this.context = context;
    }

    /** Unregisters every service this plug-in registered. */
    @Override
    public void stop(BundleContext context) throws Exception {
        for (Class<?> cls : new ArrayList<>(registered)) {
            unregisterService(cls);
        }
    }

    /** The bundle version, or the jar's implementation version when there is no bundle context. */
    public String getPluginVersion() {
        if (context != null) {
            return context.getBundle().getVersion().toString();
        }
        return getClass().getPackage().getImplementationVersion();
    }

    /** The connection of the client session of ec; the admin connection when ec is null. */
    public IXConnection getIxConnect(IXServerEventsContext ec) {
        return ec != null && ec.getConnection() != null ? ec.getConnection() : getIxConnectAdmin();
    }

    public IXConnection getIxConnectAdmin() {
        return Host.get().getAdminConnection();
    }

    public DBConnection getDBConnection(IXServerEventsContext ec) {
        return new DBConnection();
    }

    public DBConnection getDBConnectionForDataSource(IXServerEventsContext ec, String resName) {
        return new DBConnection(resName);
    }

    public ScriptObjectFactory getScriptObjectFactory(IXServerEventsContext ec) {
        return new ScriptObjectFactory();
    }

    public ScriptObjectFactory getScriptObjectFactoryAdmin() {
        return new ScriptObjectFactory();
    }

    public <T> void registerService(Class<T> cls, T service) {
        Host.get().registerService(cls, service);
        registered.add(cls);
    }

    public void unregisterService(Class<?> cls) {
        Host.get().unregisterService(cls);
        registered.remove(cls);
    }
}
