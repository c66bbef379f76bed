package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;
import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.LockC;
import de.elo.ix.client.SordC;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.plugin.IXServerEventsBase;
import de.elo.ix.client.plugin.InitializePlugin;
import de.elo.ix.jscript.DBConnection;
import eu.fenvatia.elo.ix.helperplugins.structures.GetWorkflowParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.GetWorkflowResult;
import eu.fenvatia.elo.ix.helperplugins.structures.ResponseCode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
*
* Contains the server side implementation of remote methods.
*
*	
*				<plugin class = "eu.fenvatia.elo.ix.helperplugins.IXServerEventsImpl">
*				</plugin>

*/

public class IXServerEventsImpl extends IXServerEventsBase implements InitializePlugin {
	private static Logger log = LoggerFactory.getLogger(IXServerEventsImpl.class);
	private LockManager lockManager = null;
	private Properties userDirectoryProperties = new Properties();
	
	public GetWorkflowResult RF_SWXTools_OSGI_getWorkflows_Internal(IXServerEventsContext ec, GetWorkflowParameters parameters, boolean throwError ) throws RemoteException{
		GetWorkflowResult res = new GetWorkflowResult();
		try{
			DBConnection db =  activator.getDBConnection(ec);
			IXConnection ixConn = activator.getIxConnect(ec);
			
			String sql = null;
			Object[][] ret = null;
			
			ArrayList<String>userIds = new ArrayList<String>();
			ArrayList<String> substUserIds = new ArrayList<String>();
			String amDBName = "eloam";
			String dots = ".";
			
			if (userDirectoryProperties.containsKey("database")){
				amDBName = userDirectoryProperties.getProperty("database");
			}
			//Get userid
			try {
				Integer.parseInt(parameters.getUserId());
				userIds.add(parameters.getUserId());
			} catch(Exception ex){
				UserInfo uinfo = ixConn.ix().checkoutUser(parameters.getUserId(), CheckoutUsersC.BY_IDS_RAW, LockC.NO);
				userIds.add(Integer.toString(uinfo.getId()));
				parameters.setUserId(Integer.toString(uinfo.getId()));
			}
			
			if (db.isMssql()){
				dots = "..";
			}
			String userDataTable = new StringBuilder(amDBName).append(dots).append("userdata").toString();
			String userVertTable = new StringBuilder(amDBName).append(dots).append("uservert").toString();
			String substTable = new StringBuilder(amDBName).append(dots).append("substitutions").toString();
			String substPeriodTable = new StringBuilder(amDBName).append(dots).append("substitutionperiod").toString();
			
			//User substitutions
			if (parameters.isIncludeDeputies() == true){
				boolean hasNewSubs = true;
				
			    if (GlobalValues.IndexServerMajorVersion != null){
			    	if (GlobalValues.IndexServerMajorVersion < 12){
			    		hasNewSubs = false;
			    	}
			    }
			    if (hasNewSubs == true){
			    	if (log.isInfoEnabled()){ log.info("Using new subs logic for version 12+"); }
			    	//get the user substitutions
					Date dat = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
					String startDate = new StringBuilder(sdf.format(dat)).append("000000").toString();
					String endDate = new StringBuilder(sdf.format(dat)).append("225959").toString();
					sql ="SELECT s.userid, s.groups, s.flags  "
						+"FROM " +substTable+" s "
						+" inner join " + userDataTable +" ud on ud.userid = s.substituteid "
						+" inner join " + userDataTable +" udsrc on udsrc.userid = s.userid "
						+" inner join " +substPeriodTable + " p on isnull(p.startdateiso,'') <= '"+startDate+"' and (isnull(p.enddateiso,'') = '' or isnull(p.enddateiso,'') >= '"+endDate+"') "  
						+" and  p.substitutionguid = s.guid "
						+" where s.substituteid = " +parameters.getUserId()
						+" and ( s.flags = 9 or (((s.flags & 8) = 8 or (s.flags & 32) = 32) and ((s.flags & 64) = 64 or (s.flags & 128) = 128)))";
					
					Object[][] subs = db.query(sql);
					
					for (int i = 0; i< subs.length;i++){
						Object [] sub = subs[i];
						Integer srcUserId = (Integer)sub[0];
						String groups = (String)sub[1];
						Object tmp = sub[2];
						Integer flags = null;
						if (tmp instanceof Long){
							flags = ((Long)tmp).intValue();
						}else{
							flags = (Integer)sub[2];
						}
						
						if ((flags & 64) == 64 || (flags & 128)==128){
							if (!userIds.contains(srcUserId.toString())){
								userIds.add(srcUserId.toString());
							}
						}
						if (!substUserIds.contains(srcUserId.toString())){
							substUserIds.add(srcUserId.toString());
						}
						
						if (groups != null){
							if (groups.length() > 0){
								String parts [] = groups.split(";");
								for (String groupId : parts){
									if (!userIds.contains(groupId)){
										userIds.add(groupId);
									}
								}
							}
						}
						
					}
			    } else{
				
					sql ="SELECT modus,[source], ud2.username as sourceuser,[dest], ud1.username as destuser "
						+ "FROM " +userVertTable+" inner join " + userDataTable + " ud1 on dest = ud1.userid "
						+ "inner join " + userDataTable + " ud2 on source = ud2.userid "
						+ " where dest = " +parameters.getUserId() + " "
						+ "and modus in (1,5)";
					
					Object[][] subs = db.query(sql);
							
					for (int i = 0; i< subs.length;i++){
						Object [] sub = subs[i];
						Integer modus = (Integer)sub[0];
						String srcUser = ((Integer)sub[1]).toString();
						if (modus == 5){
							parameters.isIncludeGroups();
						}
						
						userIds.add(srcUser);
					}
			    }
			}
		
			
			//Get group tasks too
			if (parameters.isIncludeGroups() == true){
				UserInfo [] groups = activator.getIxConnectAdmin().ix().checkoutUsers(new String[]{parameters.getUserId()},CheckoutUsersC.GROUPS_OF_MEMBER_RECURSIVE, LockC.NO);
				for (int i = 0; i < groups.length;i++){
					userIds.add(Integer.toString(groups[i].getId()));
				}
								
			}
			
			//Check for WF template names
			ArrayList<String> wfTemplateIds = new ArrayList<String>();
			if (parameters.getTemplateNames()!=null){
				if (parameters.getTemplateNames().length > 0){
					ArrayList<String> missingTemplateNames = new ArrayList<String>();
					for (int i = 0; i < parameters.getTemplateNames().length;i++){
						missingTemplateNames.add(parameters.getTemplateNames()[i].toLowerCase());
						// quote as SQL string literal, doubling embedded single quotes
						parameters.getTemplateNames()[i] = "'" +parameters.getTemplateNames()[i].replace("'", "''")+"'";
					}
					
					sql = "select wf_flowid, wf_name from workflowtempl where wf_name IN (" +String.join(", ", parameters.getTemplateNames())+") "
																						+ "and wf_nodeid = 0";
					Object[][] rows = db.query(sql);
					for (int i =0; i< rows.length;i++){
						String flowId = rows[i][0].toString();
						String flowName = rows[i][1].toString().toLowerCase();
						wfTemplateIds.add(flowId);
						if (missingTemplateNames.contains(flowName)){
							missingTemplateNames.remove(flowName);
						}
					}
					if (missingTemplateNames.size() > 0){
						if (log.isWarnEnabled()){
							log.warn("Missing wf templates while collecting tasks: " + String.join(", ", missingTemplateNames.toArray(new String[0])));
						}
						res.setMissingTemplateNames(missingTemplateNames.toArray(new String[0]));
					}
				}
			}
			
			
			//Create the columns to get
			res.getColumns().add("wf_flowid");
			res.getColumns().add("wf_nodeid");
			res.getColumns().add("wf_flow_name");
			res.getColumns().add("wf_name");
			res.getColumns().add("wf_eloobjid");
			res.getColumns().add("wf_template");
			res.getColumns().add("wf_department");
			res.getColumns().add("wf_prio");
			res.getColumns().add("wf_duedate");
			res.getColumns().add("wf_is_next");
			
			boolean joinObjekte = false;
			if (parameters.getAdditionalFields() != null){
				for (String af : parameters.getAdditionalFields()){
					if (!res.getColumns().contains(af)){
						res.getColumns().add(af);
						if (af.startsWith("obj")){
							joinObjekte = true;
						}
					}
				}
			}
			
			
			
			
			String colNames = String.join(", ", res.getColumns());
			
			sql = "select "+colNames +" from workflowactivedoc w ";
			if (joinObjekte == true){
				sql += " inner join objekte o on objid = wf_eloobjid ";
			}
			
			
			if (parameters.getKeyNames() != null){
				for (int i = 0; i < parameters.getKeyNames().length;i++){
					//key/value filters are not applied
				}
			}
				
			
			
			sql += " where w.wf_is_next = 1 ";
			
			
			if (userIds.size() > 0){
				sql += " and (w.wf_department in ("  +String.join(",", userIds.toArray(new String[0])) +") or w.wf_department2 in ("  +String.join(",", userIds.toArray(new String[0])) +") ";
				if (substUserIds.size() > 0){
					sql += " or (w.wf_designdepartment IN (" +String.join(",", userIds.toArray(new String[0])) +") and w.wf_department in ("+String.join(",", substUserIds.toArray(new String[0])) +") )";
				}
				sql += " )";
			}else{
				if (log.isErrorEnabled()){ 
					log.error("User-Ids array is empty. Cannot infringe to wf_department. Returning empty data");
					Object[][] data = new Object[0][0];
					res.setData(data);
					return res;
				}
			}
			
			
			
			if (wfTemplateIds.size() > 0){
				sql += " and w.wf_template IN ("+ String.join(", ", wfTemplateIds.toArray(new String[0])) +")";
			}
			
			if (parameters.getObjId() != null){
				if (parameters.getObjId().length > 0){
					ArrayList<String> objIdList = new ArrayList<String>();
					for (String sobjId : parameters.getObjId()){
						int objIdNum = 0;
						try{
							objIdNum = Integer.parseInt(sobjId);
						}catch (Exception parseEx){
							objIdNum = ixConn.ix().checkoutSord(sobjId, SordC.mbOnlyId, LockC.NO).getId();
						}
						objIdList.add(Integer.toString(objIdNum));
					}
					sql += " and wf_eloobjid IN ("+String.join(", ", objIdList.toArray(new String[0]))+")";
				}
			}
			sql += " order by wf_activate";
			if (log.isInfoEnabled()){ log.info("SQL-Workflow: " + sql); }
			res.setSql(sql);
			ret = db.query(sql);
			res.setData(ret);
			
			}catch (Exception ex){
				if (log.isErrorEnabled()){ log.error("Error getting the workflows internal: ", ex); }
				res.setCode(ResponseCode.Error);
				res.setExceptionText(ex.getMessage());
				if (throwError == true){
					throw new RemoteException("Error getting the workflows: ", ex);
				}
		}		
		return res;
	}
	
	public Any RF_SWXTools_OSGI_releaseLock(IXServerEventsContext ec, Any args )  throws RemoteException {
		String lockID =  (String) AnyToObject.toObject(args);
		String res = "OK";
		try{
			lockManager.releaseLock(lockID);
		}catch(LockException e){
			throw new RemoteException(e.getMessage());
		}
		
		return AnyToObject.fromObject(res);
	}
	public Any RF_SWXTools_OSGI_setObjectInfo(IXServerEventsContext ec, Any args )  throws RemoteException {	
		String jsonRequest =  (String) AnyToObject.toObject(args);
		return AnyToObject.fromObject(RF_SWXTools_OSGI_setObjectInfo_String(ec, jsonRequest));
	}
	
	
	
}
