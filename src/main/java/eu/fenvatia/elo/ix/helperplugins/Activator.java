/*
 * Boots the helper plugins inside the index server in two phases. start() records the plugin
 * version, builds each event component with this activator as owner and registers them as
 * services, including itself as an InitializePlugin. initialize() fills the shared GlobalValues
 * (config and data directories, server version, connection factory, instance properties), then
 * initializes each component in turn and builds the settings cache last. stop() releases the
 * connection factory and shuts the server events and the settings cache down.
 */
package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import de.elo.ix.client.IXConnFactory;
import de.elo.ix.client.IXServerEvents;
import de.elo.ix.client.plugin.DynamicKeywordEventsFactory;
import de.elo.ix.client.plugin.InitializePlugin;
import de.elo.ix.client.plugin.PluginActivator;
import de.elo.ix.client.plugin.WorkflowNodeEventsFactory;

import eu.fenvatia.elo.ix.helperplugins.structures.GlobalSettingsCache;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator extends PluginActivator implements InitializePlugin
{
	private DynamicKeywordEventsFactoryImpl dynKwlEvents;
	private MFAUserDirectory mfaDir;
	private IXServerEventsImpl serverEvents;
	private WorkflowNodeEventsFactoryImpl workflowNodeEventsFactoryImpl;
	/**
	 * Stays null until initialize() has run, so getSettingsCache() and stop() can see null before
	 * then.
	 */
	private GlobalSettingsCache settingsCache;
	private UserAuditLog userAuditLog;
	private BarcodeClientEventsImpl barcodeClientEvents;
	
	private static Logger log = LoggerFactory.getLogger(Activator.class);


	@Override
	public void start(BundleContext context) throws Exception 
	{
		super.start(context);

		GlobalValues.init(getPluginVersion());
		if (log.isInfoEnabled())
		{
			log.info("SWX HelperPlugins, PluginActivator started");
			log.info("Internal-BuildVersion: " + GlobalValues.getInternalBuildVersion());
			log.info("Plugin-Version: " + getPluginVersion());
		}

				
		mfaDir = new MFAUserDirectory(this);
		serverEvents = new IXServerEventsImpl(this);
		userAuditLog = new UserAuditLog(this);
		barcodeClientEvents = new BarcodeClientEventsImpl(this);
		dynKwlEvents = new DynamicKeywordEventsFactoryImpl(this);
		workflowNodeEventsFactoryImpl = new WorkflowNodeEventsFactoryImpl(this);
		
		// Registering this activator under InitializePlugin exposes its initialize() through that
		// service; the server-events and barcode components share the IXServerEvents interface.
		registerService(InitializePlugin.class, this);
		registerService(IXServerEvents.class, serverEvents);
		registerService(IXServerEvents.class, barcodeClientEvents);
		registerService(DynamicKeywordEventsFactory.class, dynKwlEvents);
		registerService(WorkflowNodeEventsFactory.class, workflowNodeEventsFactoryImpl);
	}


	@Override
	public void stop(BundleContext context) throws Exception 
	{
		super.stop(context);
		
		// Errors while closing the factory are swallowed so the shutdowns below still run; the
		// field is cleared so a later initialize() can set a fresh factory.
		try 
		{
			if (GlobalValues.ConnFactory != null)
			{
				GlobalValues.ConnFactory.done();
				GlobalValues.ConnFactory = null;		
			}
		}
		catch (Exception ex) {}

		serverEvents.shutdown();
		// settingsCache is only created at the end of initialize(), so it is null if the plugin
		// stops before that.
		if (settingsCache != null)
			settingsCache.shutdown();
	}

	
	public MFAUserDirectory getUserDirectory() {
		return mfaDir;
	}
	
	public UserAuditLog getUserAuditLog() {
		return userAuditLog;
	}
	
	public GlobalSettingsCache getSettingsCache() {
		return settingsCache;
	}
	
	
	@Override
	public void initialize(HashMap<String, String> indexserverOptions, String webappConfigDir, String webappDataDir) throws RemoteException 
	{
		if (log.isInfoEnabled())
			log.info("Activating the Fenvatia plugins ...");

		GlobalValues.WebappConfigDir = webappConfigDir;
		GlobalValues.WebappDataDir = webappDataDir;

		
		// Connection Factory
		try
		{
			GlobalValues.IndexServerVersion = getIxConnectAdmin().getVersion();
			if (log.isInfoEnabled())
				log.info("IndexServer-Version: " + GlobalValues.IndexServerVersion);
			
			
			if (GlobalValues.IndexServerVersion != null)
			{
				// Only the part before the first dot is parsed, e.g. "20.4.1" gives major version
				// 20; a non-numeric leading part throws, which is ignored and leaves the major
				// version as it was.
				String[] parts = GlobalValues.IndexServerVersion.split("\\.");
				try
				{
					GlobalValues.IndexServerMajorVersion = Integer.parseInt(parts[0]);
					if (log.isInfoEnabled())
						log.info("Major-Version-IX: " + GlobalValues.IndexServerMajorVersion);
				}
				catch (Exception ex) {}
			}
			
			// Reached only when the version query above succeeded; any failure in this block is
			// logged and initialization continues without a factory.
			GlobalValues.ConnFactory = new IXConnFactory(getIxConnectAdmin().getEndpointUrl(), "SWXPlugins", "1.0");
		}
		catch (Exception ex)
		{
			if (log.isErrorEnabled())
				log.error("Error detecting IndexServer version: ", ex);
		}

		
		// read the config file
		File configFile = new File(GlobalValues.WebappConfigDir, "config.xml");
		// config.xml is read as a Java XML properties file; a missing file is skipped silently and
		// a malformed one is only logged, leaving IndexServerInstanceName and IndexServerProps
		// unset.
		if (configFile.isFile())
		{
			try (FileInputStream fis = new FileInputStream(configFile))
			{
				Properties props = new Properties(); 
				props.loadFromXML(fis);
				
				GlobalValues.IndexServerInstanceName = props.getProperty("ixid");
				GlobalValues.IndexServerProps = props; 
				
				if (log.isInfoEnabled())
					log.info("IndexServer-Instance: " + GlobalValues.IndexServerInstanceName);
			}
			catch (Exception ex)
			{
				if (log.isErrorEnabled())
					log.error("Error reading IX config file: ", ex);
			}
		}

		
		// trigger the initialize() methods
		InitializePlugin plugins[] = {mfaDir, serverEvents, dynKwlEvents, workflowNodeEventsFactoryImpl, barcodeClientEvents};
		// Components are initialized in array order and null entries are skipped; a
		// RemoteException from one is logged and the rest still run, while other exceptions escape
		// this method.
		for (InitializePlugin p: plugins)
		{
			try
			{
				if (p != null)
					p.initialize(indexserverOptions, webappConfigDir, webappDataDir);
			}
			catch (RemoteException rex)
			{
				if (log.isErrorEnabled())
					log.error("Error while activating " + p.getClass().getName() + ": ", rex);
			}
		}
		
		File settingsDir = new File(webappConfigDir, "fenvatia/Settings");
		if (log.isInfoEnabled())
			log.info("Searching config files in dir " + settingsDir.toString());		
		// Built after every component's initialize(), from the fenvatia/Settings subdirectory of
		// the webapp config directory.
		settingsCache = new GlobalSettingsCache(settingsDir);
		
	}
	
}
