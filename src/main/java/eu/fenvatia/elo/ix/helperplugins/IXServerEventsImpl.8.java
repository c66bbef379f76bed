package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;
import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.BClient_Indexserver;
import de.elo.ix.client.CheckinUsersC;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.DeleteOptions;
import de.elo.ix.client.IXConnFactory;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.KeyValue;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.plugin.IXServerEventsBase;
import de.elo.ix.client.plugin.InitializePlugin;
import de.elo.ix.jscript.DBConnection;
import eu.fenvatia.elo.ix.helperplugins.config.SWXPluginsConfig;
import eu.fenvatia.elo.ix.helperplugins.config.StagesConfig;
import eu.fenvatia.elo.ix.helperplugins.structures.CloneTicketParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.CloneTicketResult;
import eu.fenvatia.elo.ix.helperplugins.structures.GetAggregatedValuesParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.LockUserHistory;
import eu.fenvatia.elo.ix.helperplugins.structures.MakeExportBatchParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.PluginParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.ResponseCode;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleListResult;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleResult;
import eu.fenvatia.elo.ix.helperplugins.structures.UpdatePluginResult;
import eu.fenvatia.elo.ix.helperplugins.structures.UserNameOrId;
import eu.fenvatia.elo.ix.helperplugins.structures.powershellas.PowerShellASParameters;
import eu.fenvatia.elo.ix.helperplugins.utils.JsonUtils;
import eu.fenvatia.elo.ix.helperplugins.utils.UserUtils;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The IXServerEvents Plugin implementation
 * 
 */

public class IXServerEventsImpl extends IXServerEventsBase implements InitializePlugin
{
	private static Logger log = LoggerFactory.getLogger(IXServerEventsImpl.class);
	private Properties userDirectoryProperties = new Properties();
	private SWXPluginsConfig pluginsConfig;
	private StagesConfig stagesConfig;
	
	public String RF_SWXTools_OSGI_getFunctionNames(IXServerEventsContext ec, String args) throws RemoteException
	{
		SimpleListResult r = new SimpleListResult();
		
		for(Method mtd : this.getClass().getMethods())
		{
			if (mtd.getName().startsWith("RF_"))
			{
				HashMap<String, String> hmDetails = new HashMap<String, String>();
				hmDetails.put("name", mtd.getName());
				
				Class<?> clazzReturn = mtd.getReturnType();
				hmDetails.put("returnType", clazzReturn.getName());
				
				r.getResult().add(hmDetails);
			}
		}

		return r.toJson();
	}

	/**
	 * Returns the plugin JAR file names matching the given plugin name
	 */
	public String RF_SWXTools_OSGI_getPluginJARNames(IXServerEventsContext ec, String args) throws RemoteException
	{
		PluginParameters pr = PluginParameters.fromJson(args);
		SimpleListResult r = new SimpleListResult();
		
		if (log.isInfoEnabled())
			log.info("Finding plugin JAR for plugin " + pr.getName());

		IXConnection ixConn = activator.getIxConnectAdmin();
		KeyValue [] kv = ixConn.ix().checkoutMap("eloixopt", null, null, LockC.NO).getItems();
		String allInstance = "[_ALL]";
		String ixInstance = "[" + GlobalValues.IndexServerInstanceName + "]";
		
		if (kv.length > 1)
		{
			KeyValue kvx = null;
			ArrayList<String> possibleInstanceNames = new ArrayList<String>();
			possibleInstanceNames.add(ixInstance);
			possibleInstanceNames.add(allInstance);

			for(String instanceName : possibleInstanceNames)
			{
				String keyName = instanceName + "osgiPluginDirectories";
				
				for(KeyValue item:kv)
				{
					if (item.getKey().equalsIgnoreCase(keyName))
					{
						kvx = item;
						break;
					}
				}
				
				if (kvx != null)
					break;
			}
			
			if (kvx != null)
				kv = new KeyValue[]{ kvx };
			else
			{
				if (log.isWarnEnabled())
					log.warn("Cannot find ELOIX option osgiPluginDirectories");
				kv = new KeyValue[0];
			}
		}
		
		if (kv != null && kv.length > 0)
		{
			String dir = kv[0].getValue();
			String[] dirs = dir.split(";");
			for(String sdir : dirs)
			{
				File fdir = new File(sdir);
				if (fdir.isDirectory())
				{
					for(File f : fdir.listFiles())
					{
						if (f.getName().toLowerCase().endsWith(".jar"))
						{
							if (f.getName().equalsIgnoreCase(pr.getName()) || f.getName().toLowerCase().startsWith(pr.getName().toLowerCase() + "_"))
							{
								r.getResult().add(f.getName());
							}
						}
					}
				}
				
				if (r.getResult().size() > 0)
				{
					r.setDetail(sdir);
					break;
				}
			}
			
			if (r.getResult().size() == 0)
				r.setDetail(dir);
		}
		
		return r.toJson();
	}
	
	/**
	 * Updates plugin jar file (full name + extension needed)
	 * 
	 * IMPORTANT: jar file will be overwritten. No versioning implemented.
	 */
	public Any RF_SWXTools_OSGI_updatePluginJAR(IXServerEventsContext ec, Any args) throws RemoteException
	{
		Any ret = null;
		UpdatePluginResult res = new UpdatePluginResult();

		byte[] jarData = null;
		String jarName = null;
		
		// 1002: list, 8: string, 1001: binary
		if (args.getType() == 1002)
		{
			for(int i = 0; i < args.getAnyArray().length; i++)
			{
				Any any = args.getAnyArray()[i];
				if (any.getType() == 8)
					jarName = any.getStringValue();
				else if (any.getType() == 1001)
					jarData = any.getByteArray();
			}
		}

		if (jarData == null || jarName == null)
		{
			res.setMessage("JAR file data or JAR name have not been specified");
		}
		else
		{
			if (log.isInfoEnabled())
				log.info("Plugin update called for jar " + jarName);

			String searchName = jarName;
			if (searchName.contains("_"))
			{
				searchName = searchName.split("\\_")[0];
			}

			PluginParameters p = new PluginParameters();
			p.setName(searchName);
			
			SimpleListResult listResult = SimpleListResult.fromJson(RF_SWXTools_OSGI_getPluginJARNames(ec, p.toJson()));

			File targetFile = null;
			if (listResult.getResult().size() == 1)
			{
				targetFile = new File(listResult.getDetail(), (String) listResult.getResult().get(0));
				try
				{
					Files.write(targetFile.toPath(), jarData, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
					res.setSuccess(true);
					
					if (log.isInfoEnabled())
						log.info("Update of plugin " + targetFile.toString() + " successful.");
				}
				catch (Exception ex)
				{
					res.setMessage(ex.toString());
				}
			}
			else if (listResult.getResult().size() > 1)
			{
				res.setMessage("JAR file " + searchName + " is not unique. Please clean up OSGI plugin directories manually.");
			}
		}

		if (!res.isSuccess() && log.isWarnEnabled())
			log.warn("Plugin JAR update failure: " + res.getMessage());
		
		ret = AnyToObject.fromObject(res.toJson());
		return ret;
	}
	
	/**
	 * Returns the version of the current Plugin
	 */
	public String RF_SWXTools_OSGI_getPluginBuildVersion(IXServerEventsContext ec, String args) throws RemoteException
	{
		return GlobalValues.getInternalBuildVersion();
	}
	
	/**
	 * Creates a clone user ticket for the given computername
	 */
	public String RF_SWXTools_OSGI_cloneTicket(IXServerEventsContext ec, String args) throws RemoteException
	{
		CloneTicketParameters p = CloneTicketParameters.fromJson(args);
		CloneTicketResult r = new CloneTicketResult();

		final IXConnection ixConn = activator.getIxConnect(ec);
		final String ixUrl = ixConn.getEndpointUrl();
		final String apiVersion = "1.0";
		final String appName = "SWXPlugins";
		IXConnFactory connFactory = null;
		IXConnection clonedConnection = null;
		String ticket = null;

		try
		{
			KeyValue [] ixOpt = activator.getIxConnectAdmin().ix().checkoutMap("eloixopt", null, null, LockC.NO).getItems();

			connFactory = new IXConnFactory(ixUrl, appName, apiVersion);
			
			final String currentUserName = ixConn.getUserName();
			final String adminUserName = GlobalValues.getIxOpt("ixEloAccount", ixOpt);
			final String adminPassword = Tools.decryptPassword(GlobalValues.getIxOpt("ixEloPwd", ixOpt));
			final String computerName = p.getComputerName();
			
			boolean emptyUser = Tools.isEmptyString(adminUserName);
			boolean emptyPwd = Tools.isEmptyString(adminPassword);
			boolean emptyComputer = Tools.isEmptyString(computerName);

			if (!emptyUser && !emptyPwd && !emptyComputer)
			{
				if (log.isInfoEnabled())
					log.info("Processing clone ticket request for " + computerName + " / " + currentUserName);
				
				clonedConnection = connFactory.create(adminUserName, adminPassword, computerName, currentUserName);
				ticket = clonedConnection.getLoginResult().getClientInfo().getTicket();
				
				// release the internal bclient of the cloned connection to avoid expiring sessions
				try
				{
					Field field = clonedConnection.getClass().getDeclaredField("bclient");
					field.setAccessible(true);
					BClient_Indexserver bclient = (BClient_Indexserver) field.get(clonedConnection);
					if (bclient != null)
					{
						// avoid connection leakage
						bclient.done();
						field.set(clonedConnection, null);
					}
				}
				catch(Exception ex)
				{
					if (log.isWarnEnabled())
						log.warn("Cannot cleanup bclient of IXConnection. May lead to expiring sessions: ", ex);
				}
				
				r.setTicket(ticket);
				r.setSuccess(true);
			}
			else
			{
				r.setMessage("Unable to process clone ticket request, invalid parameters, Empty-User: " + emptyUser + ", Empty-Pwd: " + emptyPwd + ", Empty-Computer: " + emptyComputer);
			}
		}
		finally
		{
			if (connFactory != null)
				connFactory.done();
		}
		
		if (log.isWarnEnabled() && !r.isSuccess())
			log.warn(r.getMessage());

		return r.toJson();
	}
	
	public String RF_SWXTools_OSGI_makeExportBatchFolder(IXServerEventsContext ec, String args) throws RemoteException
	{
		MakeExportBatchParameters bp = MakeExportBatchParameters.fromJson(args);
		String folderName = bp.getFullName();

		if (bp.getParentId() == null || bp.getParentId().length() == 0)
		{
			throw new RemoteException("Parent id for batch folder must not be empty");
		}

		if (bp.getObjectIds() == null || bp.getObjectIds().length == 0)
		{
			throw new RemoteException("No object ids have been specified");
		}
		
		if (folderName == null || folderName.length() == 0)
		{
			if (bp.getPrefix() != null && bp.getPrefix().length() > 0)
				folderName = bp.getPrefix();
			else
				folderName = "EXPORT";
			
			if (!folderName.endsWith("_"))
				folderName += "_";
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Date dat = new Date();
			
			if (bp.getAffix() != null && bp.getAffix().length() > 0)
			{
				try
				{
					sdf = new SimpleDateFormat(bp.getAffix());
				}
				catch (Exception ex)
				{
					// invalid pattern, keep the default format
				}
			}
			
			folderName += sdf.format(dat);
		}
		
		final IXConnection ixConn = activator.getIxConnect(ec);
		if (bp.isAppendUserName())
		{
			if (!folderName.endsWith("_"))
				folderName += "_";
			
			folderName += ixConn.getUserName();
		}
		
		final Sord sord = ixConn.ix().createSord(bp.getParentId(), bp.getMaskName(), SordC.mbLean);
		sord.setName(folderName);
		final int newId = ixConn.ix().checkinSord(sord, SordC.mbLean, LockC.NO);
		String newGuid = "";

		// fill references
		try
		{
			newGuid = ixConn.ix().checkoutSord(Integer.toString(newId), SordC.mbOnlyGuid, LockC.NO).getGuid();
			for(String objId : bp.getObjectIds())
			{
				ixConn.ix().refSord(null, newGuid, objId, -1);
			}
		}
		catch(Exception ex)
		{
			if (log.isErrorEnabled())
				log.error("Error creating batch folder contents: ", ex);
			
			if (newId > 0)
			{
				DeleteOptions dopt = new DeleteOptions();
				ixConn.ix().deleteSord(Integer.toString(sord.getParentId()), Integer.toString(newId), LockC.NO, dopt);
			}
		}
		
		return "{ " + "objId: \"" + newGuid + "\"" + " }";
	}
	
	/**
	 * Returns a list with JSON function parameter samples for the function
	 * named in args.
	 */
	public String RF_SWXTools_OSGI_getFunctionParameterSamples(IXServerEventsContext ec, String args) throws RemoteException
	{
		SimpleListResult slr = new SimpleListResult();
		
		if (args.equalsIgnoreCase("RF_SWXTools_OSGI_callPowerShellASHost"))
		{
			new PowerShellASParameters();
		}
		else if (args.equalsIgnoreCase("RF_SWXTools_OSGI_findSords") || args.equalsIgnoreCase("findSords"))
		{
			GetAggregatedValuesParameters para = new GetAggregatedValuesParameters();
			para.setMaskName("F56_Sicherheitsdatenbl\u00e4tter");
			para.getCriteria().put("SBWFCODE", null);
			para.setComment("Search through mask and empty meta field");
			para.setMaxResults(5000);
			slr.getResult().add(para);
		}
		
		return slr.toJson(true, true);
	}
	
	/**
	 * Returns the stage name (development, production, ...)
	 * 
	 * return	JSON String or String
	 */
	public String RF_SWXTools_OSGI_getStageName(IXServerEventsContext ec, String args) throws RemoteException
	{
		final String currentStage = this.stagesConfig.getCurrentStage();
		boolean json = JsonUtils.isJsonRequest(args);
		
		if (json)
		{
			SimpleResult sr = SimpleResult.newOKResult();
			sr.setResult(currentStage);
			return sr.toJson(false);
		}

		return currentStage;
	}
	
	/**
	 * Returns true if the current installation is a production stage
	 * 
	 * return	JSON String or boolean as String
	 */
	public String RF_SWXTools_OSGI_isProductionStage(IXServerEventsContext ec, String args) throws RemoteException
	{
		boolean tmp = this.stagesConfig.isProductionStage();
		boolean json = JsonUtils.isJsonRequest(args);
		
		if (tmp)
		{
			return (!json) ? "true" : SimpleResult.newTrueResult().toJson(false);
		}
		else
		{
			return (!json) ? "false" : SimpleResult.newFalseResult().toJson(false);
		}		
	}
	
	/**
	 * Returns true if the current installation is a development stage
	 * 
	 * return	JSON String or boolean as String
	 */
	public String RF_SWXTools_OSGI_isDevelopmentStage(IXServerEventsContext ec, String args) throws RemoteException
	{
		boolean tmp = this.stagesConfig.isDevelopmentStage();
		boolean json = JsonUtils.isJsonRequest(args);
		
		if (tmp)
		{
			return (!json) ? "true" : SimpleResult.newTrueResult().toJson(false);
		}
		else
		{
			return (!json) ? "false" : SimpleResult.newFalseResult().toJson(false);
		}		
	}
	
	/**
	 * Always returns "true"
	 * 
	 * return	JSON String or String
	 */
	public String RF_SWXTools_OSGI_isInstalled(IXServerEventsContext ec, String args) throws RemoteException
	{
		boolean json = JsonUtils.isJsonRequest(args);
		return (!json) ? "true" : SimpleResult.newTrueResult().toJson(false);
	}	
	
	public String RF_SWXTools_OSGI_lockUser(IXServerEventsContext ec, String args) throws RemoteException
	{
		final SimpleResult sr = new SimpleResult();
		sr.setCode(ResponseCode.OK);
		File resultFile = null;
		LockUserHistory history = null;
		DBConnection dbConnection = new DBConnection();
		String parsedId = null;
		
		try
		{
			IXConnection ixConnection = activator.getIxConnect(ec);
			UserNameOrId nameOrId = UserNameOrId.fromString(args);
			parsedId = nameOrId.toString();
			
			UserInfo userInfo = ixConnection.ix().checkoutUser(parsedId, CheckoutUsersC.BY_IDS_RAW, LockC.YES);
			userInfo = UserUtils.cloneUser(userInfo);
		
			history = LockUserHistory.fromUser(userInfo, ixConnection, true, true, true);
		
			if (
				this.pluginsConfig.getLockUserHistoryOutputDir() != null && 
				this.pluginsConfig.getLockUserHistoryOutputDir().length() > 0
			)
			{
				final File od = new File(this.pluginsConfig.getLockUserHistoryOutputDir());
				if (!od.isDirectory())
				{
					boolean res = od.mkdirs();
					if (!res)
						throw new IOException("Cannot create user history output dir: " + this.pluginsConfig.getLockUserHistoryOutputDir());
				}
			
				resultFile = history.saveToDir(od);
			
				if (log.isInfoEnabled())
					log.info("Lock user history file saved to " + od.getPath());
			}
			else
			{
				if (log.isInfoEnabled())
					log.info("User lock history dir is empty");
			}
			
			String sql = "";
			try
			{
				String amDBName = "eloam";
				String dots = ".";
				if (this.userDirectoryProperties.containsKey("database"))
				{
					amDBName = this.userDirectoryProperties.getProperty("database");
				}
				
				if (dbConnection.isMssql())
				{
					dots = "..";
				}
				
				String tableName = amDBName + dots + "ldapuserprops";
				
				sql = "DELETE FROM " + tableName + " WHERE userid = " + userInfo.getId();
				dbConnection.update(sql);
				
				// ldap properties have been deleted in the database, do not write them back
				userInfo.setLdapProperties(null);
			}
			catch(Exception ex)
			{
				if (log.isErrorEnabled())
					log.error("Error executing user ldap delete " + sql + " --> " + ex.getMessage());
			}
			
			ixConnection.ix().checkinUser(userInfo, CheckinUsersC.WRITE, LockC.YES);			
		}
		catch(Exception ex)
		{
			if (log.isErrorEnabled())
				log.error("Error locking user " + parsedId + " --> ", ex);
			
			sr.setCode(ResponseCode.Error);
			sr.setExceptionText(ex.getMessage());	

			if (resultFile != null && resultFile.isFile())
			{
				resultFile.delete();
				File errFile = new File(resultFile.toString() + ".err");
				history.setExceptionText(ex.getMessage());
				try
				{
					history.saveToFile(errFile);
				}
				catch (Exception saveEx)
				{
					if (log.isErrorEnabled())
						log.error("Error saving user lock history file: ", saveEx);
				}
			}
		}

		return sr.toJson(false);
	}

}
