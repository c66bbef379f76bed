package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import com.google.gson.Gson;
import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.FindByType;
import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.LockC;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.plugin.IXServerEventsBase;
import de.elo.ix.client.plugin.InitializePlugin;
import de.elo.ix.jscript.DBConnection;
import eu.fenvatia.elo.ix.helperplugins.config.SWXPluginsConfig;
import eu.fenvatia.elo.ix.helperplugins.config.StagesConfig;
import eu.fenvatia.elo.ix.helperplugins.operations.IXDataFunctions;
import eu.fenvatia.elo.ix.helperplugins.structures.AnonymizeUserParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.BuildRecordTypeParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.ResponseCode;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleListResult;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleParameterMap;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleResult;
import eu.fenvatia.elo.ix.helperplugins.structures.TelemetryParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.TelemetryResult;
import eu.fenvatia.elo.ix.helperplugins.structures.powershellas.PowerShellASConfig;
import eu.fenvatia.elo.ix.helperplugins.utils.CollectionsUtils;
import eu.fenvatia.elo.ix.helperplugins.utils.IdAndGuid;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IXServerEventsImpl extends IXServerEventsBase implements InitializePlugin {

	private static Logger log = LoggerFactory.getLogger(IXServerEventsImpl.class);

	private Properties userDirectoryProperties = new Properties();

	private String webAppConfigDir;

	private SWXPluginsConfig pluginsConfig;

	private StagesConfig stagesConfig;

	/**
	 * Initialise plugins
	 *
	 * @param indexserverOptions options from indexserveroptions.properties file
	 * @param webappConfigDir    config folder
	 * @param webappDataDir      data folder
	 *
	 * @see eu.fenvatia.elo.ix.helperplugins.config.SWXPluginsConfig SWXPluginsConfig
	 */
	@Override
	public void initialize(HashMap<String, String> indexserverOptions, String webappConfigDir, String webappDataDir)
			throws RemoteException {
		try {
			if (log.isInfoEnabled()) {
				log.info("SWX Plugins Server events plugin initialize()");
			}

			// Read user directory config file
			File udConfigFile = new File(webappConfigDir, "ud-config.xml");
			if (udConfigFile.isFile()) {
				if (log.isInfoEnabled()) {
					log.info(new StringBuilder("Loading user directory config file from ").append(udConfigFile.toString())
							.toString());
				}
				try {
					Properties props = new Properties();
					try (FileInputStream fis = new FileInputStream(udConfigFile)) {
						props.loadFromXML(fis);
					}
					userDirectoryProperties = props;
				} catch (Exception ex) {
					if (log.isErrorEnabled()) {
						log.error("Error reading user directory config: ", ex);
					}
				}
			} else {
				if (log.isWarnEnabled()) {
					log.warn(new StringBuilder("Cannot find user directory config file at ").append(udConfigFile.toString())
							.toString());
				}
			}

			File sysConfigDir = new File(webappConfigDir, "fenvatia");

			File configFile = new File(sysConfigDir, "plugins.json");
			// plugins config
			if (configFile.isFile()) {
				if (log.isInfoEnabled()) {
					log.info(new StringBuilder("Loading plugins config from file ").append(configFile.toString()).toString());
				}
				try {
					pluginsConfig = SWXPluginsConfig.fromFile(configFile);
				} catch (Exception ex) {
					if (log.isErrorEnabled()) {
						log.error(new StringBuilder("Error loading plugins config file ").append(configFile.toString())
								.append(": ").append(ex.getMessage()).toString());
					}
				}
			} else {
				// file does not exist
				// create default objects
				pluginsConfig = new SWXPluginsConfig();
				try {
					// write file
					File parentDir = configFile.getParentFile();
					if (!parentDir.isDirectory()) {
						parentDir.mkdirs();
					}
					pluginsConfig.save(configFile);
				} catch (Exception ex) {
					if (log.isErrorEnabled()) {
						log.error(new StringBuilder("Error writing new config file ").append(configFile.toString())
								.append(": ").toString(), ex);
					}
				}
			}

			try {
				stagesConfig = StagesConfig.fromDir(sysConfigDir);
			} catch (Exception ex) {
				stagesConfig = StagesConfig.getDefaultConfig();
			}

			if (log.isInfoEnabled()) {
				log.info("Staging info for IX plugins ...");
				log.info(new StringBuilder("Current-Stage: ").append(stagesConfig.getCurrentStage()).toString());
				log.info(new StringBuilder("Production-Stage: ").append(stagesConfig.isProductionStage()).toString());
				log.info(new StringBuilder("Development-Stage: ").append(stagesConfig.isDevelopmentStage()).toString());
				log.info(new StringBuilder("Stage-Names: ").append(stagesConfig.getStageNamesString()).toString());
			}

			webAppConfigDir = webappConfigDir;

			if ((webappConfigDir != null) && (webappConfigDir.length() > 0)) {
				GlobalValues.WebappConfigDir = webappConfigDir;
			}
			if ((webappDataDir != null) && (webappDataDir.length() > 0)) {
				GlobalValues.WebappDataDir = webappDataDir;
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	private DBEngine dbEngine = DBEngine.Unknown;

	private DBEngine getDBEngine() {
		DBEngine ret = dbEngine;
		if (ret == DBEngine.Unknown) {
			try {
				DBConnection dbConnection = new DBConnection();
				dbEngine = DBHelper.getDBEngine(dbConnection);
				if (log.isInfoEnabled()) {
					log.info(new StringBuilder("Database-Engine: ").append(dbEngine).toString());
				}
				ret = dbEngine;
			} catch (Exception ex) {
			}
		}
		return ret;
	}

	/**
	 * Anonymize user
	 *
	 * @param ec    IXServerEventsContext
	 * @param param user name and anonymization token
	 */
	public void RF_SWXTools_OSGI_anonymizeUser_Internal(IXServerEventsContext ec, AnonymizeUserParameters param)
			throws RemoteException {

		String anonToken = param.getAnonymizationToken();

		IXConnection ixConn = activator.getIxConnect(ec);
		DBConnection dbConn = activator.getDBConnection(ec);

		if (anonToken == null || anonToken.length() == 0) {
			throw new RemoteException("No anonmyization token has been provided");
		}

		String anonUserName = new StringBuilder("X_").append(param.getAnonymizationToken()).toString();

		UserInfo userInfo = null;
		try {
			userInfo = ixConn.ix().checkoutUser(param.getUserName(), CheckoutUsersC.BY_IDS_RAW, LockC.NO);
		} catch (Exception e) {
			throw new RemoteException(new StringBuilder("Unknown user ").append(param.getUserName()).toString());
		}

		try {
			String isNullFunction = "ISNULL";
			if (!dbConn.isMssql()) {
				isNullFunction = "COALESCE";
			}

			String anonUserNameEscaped = dbConn.escapeString(anonUserName);

			ArrayList<String> sqlArray = new ArrayList<String>();

			// history
			sqlArray.add(new StringBuilder("UPDATE objhistory SET username = '").append(anonUserNameEscaped)
					.append("' WHERE objuser = ").append(userInfo.getId()).toString());

			// workflow nodes terminated by the user
			for (String wfTableName : new String[] { "workflowcompletiondoc", "workflowactivedoc" }) {
				sqlArray.add(new StringBuilder("UPDATE ").append(wfTableName).append(" SET wf_userterminate = '")
						.append(anonUserNameEscaped).append("' WHERE wf_department = ").append(userInfo.getId())
						.append(" and ").append(isNullFunction).append("(wf_terminate,-1) <> -1 AND ")
						.append(isNullFunction).append("(wf_userterminate,'')<>''").toString());
			}

			// Feed Änderungen
			String feedFind = new StringBuilder("@[").append(dbConn.escapeString(param.getUserName())).append("]")
					.toString();
			String feedReplace = new StringBuilder("@[").append(dbConn.escapeString(anonUserName)).append("]")
					.toString();
			sqlArray.add(new StringBuilder("UPDATE feedactionhist SET actiontext=REPLACE(actiontext, '")
					.append(feedFind).append("', '").append(feedReplace).append("') WHERE actiontext LIKE '%")
					.append(feedFind).append("%'").toString());

		} catch (Exception e) {
		}
	}

	/**
	 * Execute given SQL query
	 *
	 * @param ec   IXServerEventsContext
	 * @param args SQL query
	 */
	public String RF_SWXTools_OSGI_executeSQL_String(IXServerEventsContext ec, String args) throws RemoteException {
		return IXDataFunctions.RF_SWXTools_OSGI_executeSQL_String(ec, args);
	}

	/**
	 *
	 * @param ec   IXServerEventsContext
	 * @param args SimpleParameterMap in JSON format
	 */
	public String RF_SWXTools_OSGI_getUserSettings(IXServerEventsContext ec, String args) throws RemoteException {
		try {
			String ret = null;

			SimpleParameterMap pm = SimpleParameterMap.fromArgs(args);

			SimpleListResult res = new SimpleListResult();

			String tableName = pluginsConfig.getUserSettingsTableName();
			if (TextUtils.isEmpty(tableName)) {
				tableName = "zswxusersettings";
			}

			try (DBHelper dbHelper = new DBHelper(ec, null, activator, getDBEngine())) {
				IXConnection ixConnection = activator.getIxConnect(ec);

				String userId = pm.getString("userId");
				TreeMap<String, Object> crit = CollectionsUtils.newTreeMap();

				crit.put("userId", ixConnection.getUserId());

				Map<String, Object> record = dbHelper.readRecord(null, tableName, crit);
				if (record != null) {
					res.getResult().add(record);
				}

				res.setCode(ResponseCode.OK);
			} catch (Exception ex) {
				res.setCode(ResponseCode.Error);
				res.setExceptionText(ex.getMessage());
			}

			ret = res.toJson();

			return ret;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 *
	 * @param ec   IXServerEventsContext
	 * @param args SimpleParameterMap in JSON format
	 */
	public String RF_SWXTools_OSGI_saveUserSettings(IXServerEventsContext ec, String args) throws RemoteException {
		try {
			String ret = null;
			SimpleResult sr = new SimpleResult();
			String tableName = pluginsConfig.getUserSettingsTableName();
			if (TextUtils.isEmpty(tableName)) {
				tableName = "zswxusersettings";
			}

			try (DBHelper dbHelper = new DBHelper(ec, null, activator, getDBEngine())) {
				IXConnection ixConnection = activator.getIxConnect(ec);

				SimpleParameterMap pm = SimpleParameterMap.fromArgs(args);

				String userId = pm.getString("userId");
				String fileName = pm.getString("fileName", "all");
				String vendorName = pm.getString("vendorName", "*");
				String packageName = pm.getString("packageName", "*");

				if (!TextUtils.isEmpty(userId)) {
					// parse the given user id or GUID
					IdAndGuid.fromGuidOrId(userId);
				}

				dbHelper.saveUserSettings(tableName, ixConnection.getUserId(), args);
				sr.setCode(ResponseCode.OK);
			} catch (Exception ex) {
				sr.setCode(ResponseCode.Error);
				sr.setExceptionText(ex.getMessage());
			}

			ret = sr.toJson(true);

			return ret;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 *
	 * @param ec   IXServerEventsContext
	 * @param args TelemetryParameters in JSON format
	 */

	public String RF_SWXTools_OSGI_saveTelemetryData_String(IXServerEventsContext ec, String args)
			throws RemoteException {
		try {
			String ret = null;
			TelemetryParameters ta = TelemetryParameters.fromJson(args);
			TelemetryResult res = new TelemetryResult();

			try (DBHelper dbHelper = new DBHelper(ec, null, activator, getDBEngine())) {
				IXConnection ixConnection = activator.getIxConnect(ec);

				if (!ta.hasUser()) {
					if (ec.getUser() != null) {
						ta.setUserId(ec.getUser().getId());
						ta.setUserName(ec.getUser().getName());
					} else {
						ta.setUserId(ixConnection.getUserId());
						ta.setUserName(ixConnection.getUserName());
					}
				}

				if (ta.isValid()) {
					String tableName = "zswxtelemetrydata";
					tableName = pluginsConfig.getTelemetryDataTableName();
					TreeMap<String, Object> recordData = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
					recordData.put("additionalInfo", ta.getAdditionalInfo());
					recordData.put("eventName", ta.getEventName());
					recordData.put("clientName", ta.getClientName());
					recordData.put("timestamp", new Date());

					// user
					Integer userId = ta.getUserId();
					String userName = ta.getUserName();
					if (userId == null) {
						if (userName.equalsIgnoreCase("SYSTEM")) {
							userId = -1;
						} else {
							UserInfo user = ixConnection.ix().checkoutUser(userName, CheckoutUsersC.BY_IDS, LockC.NO);
							userId = user.getId();
						}
					}
					recordData.put("userId", userId);

					// save data
					dbHelper.saveRecord(null, tableName, recordData, null);
					res.setResultCode("OK");
				} else {
					res.setResultCode("INVALID");
				}
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("Error saving telemetry data: ", ex);
				}
				res.setResultCode("ERROR");
			}

			ret = res.toJson();

			return ret;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	public Any RF_SWXTools_OSGI_checkoutTestAdmin(IXServerEventsContext ec, Any args) throws RemoteException {
		Object[] oargs = (Object[]) AnyToObject.toObject(args);
		SordZ sordz = new SordZ(SordC.mbLean.getBset() | 0x10000000000L);

		String objectId = (String) oargs[0];
		activator.getIxConnectAdmin().ix().checkoutSord(objectId, sordz, LockC.NO);

		return AnyToObject.fromObject("1");
	}

	public Any RF_SWXTools_OSGI_checkoutTest(IXServerEventsContext ec, Any args) throws RemoteException {
		Object[] oargs = (Object[]) AnyToObject.toObject(args);
		SordZ sordz = new SordZ(SordC.mbLean.getBset() | 0x10000000000L);

		String objectId = (String) oargs[0];
		activator.getIxConnect(ec).ix().checkoutSord(objectId, sordz, LockC.NO);

		return AnyToObject.fromObject("1");
	}

	public String RF_SWXTools_OSGI_buildRecordType_String(IXServerEventsContext ec, String args)
			throws RemoteException {
		String ret = null;
		BuildRecordTypeParameters para = BuildRecordTypeParameters.fromJson(args);

		FindChildren fc = new FindChildren();
		FindByType fbt = new FindByType();
		FindInfo fi = new FindInfo();

		SordZ sordz = new SordZ(SordC.mbLean.getBset() | 0x2000000000000L);

		IXConnection ixConn = activator.getIxConnect(ec);

		fbt.setTypeStructures(true);
		fbt.setTypeDocuments(false);

		fc.setParentId(para.getInputObjectId());
		fc.setEndLevel(para.getEndLevel());

		fi.setFindChildren(fc);
		fi.setFindByType(fbt);

		// get all structures
		FindResult fr = ixConn.ix().findFirstSords(fi, 200, sordz);

		while (fr.isMoreResults()) {
		}

		// close search
		ixConn.ix().findClose(fr.getSearchId());

		ret = "1";
		return ret;
	}

	public String RF_SWXTools_OSGI_getASHostUrl(IXServerEventsContext ec, String args) throws RemoteException {
		String url = null;
		try {
			if (log.isInfoEnabled()) {
				log.info("RF_SWXTools_OSGI_getASHostUrl() called");
			}

			PowerShellASConfig asHostConfig = PowerShellASConfig.fromEnvironment();
			if (pluginsConfig.getPowerShellASHostUrls().size() > 0) {
				for (Map.Entry<String, String> entry : pluginsConfig.getPowerShellASHostUrls().entrySet()) {
					if (entry.getKey().equalsIgnoreCase("ntlm")) {
						asHostConfig.setHostUrlNtlm(entry.getValue());
					} else if (entry.getKey().equalsIgnoreCase("basic")) {
						asHostConfig.setHostUrl(entry.getValue());
					} else if (entry.getKey().equalsIgnoreCase("apikey")) {
						asHostConfig.setHostUrlApiKey(entry.getValue());
					}
				}
			}

			if (args != null && args.length() > 0) {
				if (args.equalsIgnoreCase("ntlm")) {
					url = asHostConfig.getHostUrlNtlm();
				} else if (args.equalsIgnoreCase("apikey")) {
					url = asHostConfig.getHostUrlApiKey();
				} else if (args.equalsIgnoreCase("basic")) {
					url = asHostConfig.getHostUrl();
				}
			} else {
				HashMap<String, String> ret = new HashMap<String, String>();
				ret.put("ntlm", asHostConfig.getHostUrlNtlm());
				ret.put("apikey", asHostConfig.getHostUrlApiKey());
				ret.put("basic", asHostConfig.getHostUrl());

				Gson gson = new Gson();
				url = gson.toJson(ret);
			}
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error("Unable to get PowerShell AS host URL: ", ex);
			}
			throw new RemoteException(
					new StringBuilder("Unable to get PowerShell AS host URL: ").append(ex.getMessage()).toString());
		}
		return url;
	}

}
