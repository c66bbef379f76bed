package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;
import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.LockC;
import de.elo.ix.client.StoreInfo;
import de.elo.ix.client.plugin.IXServerEventsBase;
import de.elo.ix.client.plugin.InitializePlugin;

import eu.fenvatia.elo.ix.helperplugins.cache.FileCache;
import eu.fenvatia.elo.ix.helperplugins.cache.FileCacheEntry;
import eu.fenvatia.elo.ix.helperplugins.structures.CopyDocFilesParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.FunctionalRole;
import eu.fenvatia.elo.ix.helperplugins.structures.FunctionalRoleFile;
import eu.fenvatia.elo.ix.helperplugins.structures.FunctionalRoleTestResult;
import eu.fenvatia.elo.ix.helperplugins.structures.GlobalSettingsCache;
import eu.fenvatia.elo.ix.helperplugins.structures.GlobalSettingsFile;
import eu.fenvatia.elo.ix.helperplugins.structures.ResponseCode;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleListResult;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleMap;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleParameterMap;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleResult;
import eu.fenvatia.elo.ix.helperplugins.utils.JsonUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IXServerEventsImpl extends IXServerEventsBase implements InitializePlugin {
	private static Logger log = LoggerFactory.getLogger(IXServerEventsImpl.class);
	private FileCache fileCache = new FileCache();

	public String RF_SWXTools_OSGI_getFileCacheEntries(IXServerEventsContext ec, String args) throws RemoteException {
		SimpleListResult slr = new SimpleListResult();
		for(FileCacheEntry fce : fileCache.getEntries()) {
			HashMap<String,Object> obj = new HashMap<String,Object>();
			obj.put("name", fce.getName());
			obj.put("lastModified", fce.getLastModified());
			if( fce.getData() != null ) {
				obj.put("size", fce.getData().length);
			} else {
				obj.put("size", -1);
			}
			slr.getResult().add(obj);
		}
		return slr.toJson();
	}		
	public Any RF_SWXTools_OSGI_getFileCacheEntry(IXServerEventsContext ec, Any args) throws RemoteException {
		Any ret = null;
		Object oargs = AnyToObject.toObject(args);
		if( oargs instanceof String) {
			String entryName = (String) oargs;
			if ( fileCache.hasEntry(entryName) ) {
				FileCacheEntry fce = fileCache.getEntry(entryName);
				ret = new Any();
				// 1001: byte array type
				ret.setType(1001);
				ret.setByteArray(fce.getData());
			}
		}
		return ret;
	}
	
	public Any RF_SWXTools_OSGI_updateFileCacheEntry(IXServerEventsContext ec, Any args)	throws RemoteException {
		Any ret = null;
		Integer updatedEntries = 0;
		if(args.getAnyArray() != null ) {
			Any a[] = args.getAnyArray();
			// entries come as pairs of name (string, type 8) and data (byte array, type 1001)
			for(int i=0;i<args.getAnyArray().length;i+=2) {
				Any n = a[i];
				Any d = a[i+1];
				if( n.getType() == 8 && d.getType() == 1001) {
					fileCache.updateEntry(n.getStringValue(), d.getByteArray() ); 
					updatedEntries++;
				}
			}			
		}
		ret = AnyToObject.fromObject(updatedEntries);
		return ret;
	}
	public String RF_SWXTools_OSGI_getUserFunctionalRoles(IXServerEventsContext ec, String args) throws RemoteException {
		Activator activator = (Activator) this.activator;
		GlobalSettingsCache cache = activator.getSettingsCache();
		String ret = "[ ]";
	
		SimpleParameterMap paraMap = SimpleParameterMap.fromArgs(args);
		String userName = null;
		if( paraMap.containsKey("userName")) {
			userName = paraMap.getString("userName");
		}
		if( cache.hasFile("functionalRoles") ) {
			FunctionalRoleFile roleFile = ((GlobalSettingsFile) cache.getFiles().get("functionalRoles")).convertTo(FunctionalRoleFile.class);
			if( roleFile != null ) {
				IXConnection ixConnection = activator.getIxConnect(ec);
				ELOFunctionalRoleValidator val = new ELOFunctionalRoleValidator(ixConnection);
				FunctionalRoleTestResult res = val.testRoles(roleFile.getFunctionalRoles(), userName);
				return res.getRoles().toJson();
			} else {
				if (log.isWarnEnabled()) {
					log.warn("FunctionalRoles file is likely to be not valid JSON file");
				}
			}
		} else {
			if (log.isWarnEnabled()) {
				log.info("functionalRoles settings files not found in Settings directory");
			}
		}		
		return ret;
	}
	public String RF_SWXTools_OSGI_hasFunctionalRole(IXServerEventsContext ec, String args) throws RemoteException {
		Activator activator = (Activator) this.activator;
		GlobalSettingsCache cache = activator.getSettingsCache();
		String ret = "false";
	
		SimpleParameterMap paraMap = SimpleParameterMap.fromArgs(args);
		String userName = null, roleName = null;
		if( paraMap.containsKey("userName")) {
			userName = paraMap.getString("userName");
		}
		if( paraMap.containsKey("roleName")) {
			roleName = paraMap.getString("roleName");
		}
		if( cache.hasFile("functionalRoles") ) {
			FunctionalRoleFile roleFile = ((GlobalSettingsFile) cache.getFiles().get("functionalRoles")).convertTo(FunctionalRoleFile.class);
			if( roleFile != null ) {
				if( roleName != null ) {
					IXConnection ixConnection = ((Activator)this.activator).getIxConnect(ec);
					ELOFunctionalRoleValidator val = new ELOFunctionalRoleValidator(ixConnection);
					FunctionalRoleTestResult res = val.testRoles(roleFile.getFunctionalRoles(), userName);
					for(FunctionalRole fr : res.getRoles() ) {
						if( fr.getName().equalsIgnoreCase(roleName) ) {
							ret = "true";
							break;
						}
					}
				} else {
					if (log.isWarnEnabled()) {
						log.warn("RoleName for validation has not been provided");
					}		
				}
			} else {
				if (log.isWarnEnabled()) {
					log.warn("FunctionalRoles file is likely to be not valid JSON file");
				}
			}
		} else {
			if (log.isWarnEnabled()) {
				log.info("functionalRoles settings files not found in Settings directory");
			}
		}		
		return ret;
	}
	public String RF_SWXTools_OSGI_getRelationTimestamp(IXServerEventsContext ec, String args) throws RemoteException {
		SimpleParameterMap map = new SimpleParameterMap();
		boolean isJsonInput = false;

		if(args != null && args.length() > 0) {
			if( JsonUtils.isValidJson(args) ) {
				if( log.isInfoEnabled() ) {
					log.info(new StringBuilder().append("Parsing function args as JSON ").append(args).toString());
				}
				map = SimpleParameterMap.fromArgs(args);
				isJsonInput = true;
			} else {
				if( log.isInfoEnabled() ) {
					log.info(new StringBuilder().append("Parsing function args as string [").append(args).append("]").toString());
				}	
				String[] parts = args.split("\\|", 2);
				map.put("parentId", parts[0]);
				if( parts.length > 1 ) {
					map.put("objectId", parts[1]);
				}
			}
		}
		SimpleListResult slr = new SimpleListResult();
		IXConnection ixConn = activator.getIxConnect(ec);
		try(DBHelper dbHelper = new DBHelper(ec, ixConn, activator, getDBEngine())) {
			if( !map.containsKey("parentId")) {
				slr.setCode(ResponseCode.Error);
				slr.setExceptionText(new StringBuilder().append("Request must be JSON or text and at least contain the parameter parentId (").append(map.size()).append(")").toString());				
			} else {
				String parentId = map.getString("parentId");
				if( !map.containsKey("objectId")) {
					try {
						ArrayList<Map<String, Object>> list = dbHelper.getRelationTimestamps(parentId);
						for(int i=0;i<list.size();i++) {
							slr.getResult().add(list.get(i));
						}
						
					} catch(Exception ex) {
						slr.setCode(ResponseCode.Error);
						slr.setExceptionText(ex.getMessage());
					}
				} else {
					String objectId = map.getString("objectId");
					try {
						String ts = dbHelper.getRelationTimestamp(objectId, parentId);
						if( isJsonInput ) {
							slr.getResult().add(ts);
						} else {
							return ts;
						}
					} catch(Exception ex) {
						slr.setCode(ResponseCode.Error);
						slr.setExceptionText(ex.getMessage());
					}							
				}				
			}
		}
		return slr.toJson();
	}
	public String RF_SWXTools_OSGI_getLastLoginComputers(IXServerEventsContext ec, String args) throws RemoteException {
		String userName = null;
		if(args != null && args.length() > 0) {
			if( JsonUtils.isValidJson(args) ) {
				SimpleMap map = JsonUtils.getGson().fromJson(args, SimpleMap.class);
				if( map.containsKey("userName") ) {
					userName = map.get("userName").toString();
				}
			} else {
				userName = args;
			}
		}
		SimpleListResult slr = new SimpleListResult();
		try(DBHelper dbHelper = new DBHelper(ec, null, activator, getDBEngine())) {
			ArrayList<String> computers = dbHelper.getLastLoginComputers(userName);
			for(String computerName : computers) {
				slr.getResult().add(computerName);
			}
			slr.setCode(ResponseCode.OK);
		} catch(Exception ex) {
			slr.setExceptionText(ex.getMessage());
			slr.setCode(ResponseCode.Error);
		}
		return slr.toJson();
	}
	public String RF_SWXTools_OSGI_testFunctionString(IXServerEventsContext ec, String args) throws RemoteException {
		String ret = "test";
		return ret;
	}
	public String RF_SWXTools_OSGI_createSchema(IXServerEventsContext ec, String args) throws RemoteException {
		try(DBHelper dbHelper = new DBHelper(ec, null, activator, getDBEngine())) {
			SimpleResult sr = new SimpleResult();
			try {
				dbHelper.createSchema(args);
				sr.setCode(ResponseCode.OK);
			} catch(Exception ex) {
				sr.setCode(ResponseCode.Error);
				sr.setExceptionText(ex.getMessage());
			}
			return sr.toJson(true);
		}
	}
	public String RF_SWXTools_OSGI_copyDocFiles(IXServerEventsContext ec, String args) throws RemoteException {
		SimpleResult sr = new SimpleResult();
		CopyDocFilesParameters para = new CopyDocFilesParameters();
		if( !TextUtils.isEmpty(para.getDocPath()) && !TextUtils.isEmpty(para.getTargetPath()) ) {			
			String dp = para.getDocPath();
			IXConnection ixConn = activator.getIxConnect(ec);
			StoreInfo[] storeInfos = ixConn.ix().checkoutStorage(null, LockC.NO);
			StoreInfo targetInfo = null;
			for(int i=0;i<storeInfos.length;i++) {
				if( storeInfos[i].getName().equalsIgnoreCase(dp) ) {
					targetInfo = storeInfos[i];
					break;
				}
			}
			if( targetInfo != null ) {
				String dir = targetInfo.getDir();
				if( !TextUtils.isEmpty(dir) ) {
					File srcPath = new File(dir);					
					if( srcPath.isDirectory() ) {
						sr.setResult("fakejob");
						sr.setCode(ResponseCode.OK);
					}
				} else {
					sr.setExceptionText(new StringBuilder().append("Doc path ").append(para.getDocPath()).append(" does not have a directory").toString());
					sr.setCode(ResponseCode.Error);
				}
			} else {
				sr.setExceptionText(new StringBuilder().append("Doc path ").append(para.getDocPath()).append(" not found in repository").toString());
				sr.setCode(ResponseCode.Error);
			}
		} else {
			sr.setExceptionText("No doc path or target path provided (docPath, targetPath)");
			sr.setCode(ResponseCode.Error);
		}
		return sr.toJson(false);
	}

}
