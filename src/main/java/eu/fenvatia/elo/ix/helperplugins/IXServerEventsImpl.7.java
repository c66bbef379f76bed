package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import com.google.gson.Gson;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.FindByType;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindOptions;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFDiagramZ;
import de.elo.ix.client.WFTypeC;
import de.elo.ix.client.plugin.IXServerEventsBase;
import de.elo.ix.client.plugin.InitializePlugin;
import de.elo.ix.jscript.DBConnection;
import eu.fenvatia.elo.ix.helperplugins.clients.PowerShellASHostClient;
import eu.fenvatia.elo.ix.helperplugins.structures.DataViewDefinition;
import eu.fenvatia.elo.ix.helperplugins.structures.GetAggregatedValuesParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.GetAggregatedValuesResponse;
import eu.fenvatia.elo.ix.helperplugins.structures.GlobalSettingsCache;
import eu.fenvatia.elo.ix.helperplugins.structures.GlobalSettingsFile;
import eu.fenvatia.elo.ix.helperplugins.structures.ResponseCode;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleListResult;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleParameterMap;
import eu.fenvatia.elo.ix.helperplugins.structures.powershellas.PowerShellASParameters;
import eu.fenvatia.elo.ix.helperplugins.utils.JsonUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IXServerEventsImpl extends IXServerEventsBase implements InitializePlugin {
	private static Logger log = LoggerFactory.getLogger(IXServerEventsImpl.class);
    
    public String RF_SWXTools_OSGI_callPowerShellASHost(IXServerEventsContext ec, String args) throws RemoteException {
    	try {
    		if (log.isInfoEnabled())
    			log.info("RF_SWXTools_OSGI_callPowerShellASHost called");

    		PowerShellASHostClient hostClient = new PowerShellASHostClient();
    		PowerShellASParameters param = null;

    		if (JsonUtils.isValidJson(args))
    			param = PowerShellASParameters.fromJson(args);
    		else
    			param = PowerShellASParameters.fromFunctionName(args);
			
    		if (param.isSendTicket() && param.getEloTicketId() == null)
    			param.setEloTicketId(ec.getCi().getTicket());

    		return hostClient.executeRequest(param);
    	}
    	catch (Exception e) {
    		if (log.isErrorEnabled())
    			log.error("Unable to execute PowerShell AS host: ", e);
    		throw new RemoteException ("Unable to execute PowerShell AS host: " + e.getMessage());
    	}
    	catch (Error err) {
    		if (log.isErrorEnabled())
    			log.error("General error: ", err);
    		throw new RemoteException ("Unable to execute PowerShell AS host: " + err.getMessage());
    	}
    }

    public String RF_SWXTools_OSGI_getWorkflowDataView(IXServerEventsContext ec, String args) throws RemoteException {
        try {
	        DataViewDefinition dvd = DataViewDefinition.fromJson(args);
	        if (dvd.getWorkflowParameters() == null)
	            throw new RemoteException("workflowParameters is null");
	
	        Object[][] workflowList = RF_SWXTools_OSGI_getWorkflows_Internal(ec, dvd.getWorkflowParameters(), true).getData();
	        List<Map<String, Object>> records = new ArrayList<>();
	
	        ArrayList<Integer> userIds = new ArrayList<>();
	        ArrayList<String> objectIds = new ArrayList<>();
	        IXConnection ixConn = activator.getIxConnect(ec);
	
	        if (workflowList.length > 0) {
	            for (int i = 0; i < workflowList.length; i++) {
	                Object[] data = workflowList[i];
	                Integer userId = (Integer)data[6];
	                String objId = ((Integer) data[4]).toString();
	
	                if (!objectIds.contains(objId))
	                    objectIds.add(objId);
	                if (!userIds.contains(userId))
	                    userIds.add(userId);
	            }
	
	            FindInfo fi = new FindInfo();
	            FindByType fbt = new FindByType();
	            FindOptions fo = new FindOptions();
	            fbt.setTypeDocuments(true);
	            fbt.setTypeStructures(true);
	            fi.setFindByType(fbt);
	            fi.setFindOptions(fo);
	
	            fo.setObjIds(objectIds.toArray(new String[] {}));
	            fo.setInclDeleted(true);
	            FindResult fr = ixConn.ix().findFirstSords(fi, objectIds.size(), SordC.mbLean);
	            ixConn.ix().findClose(fr.getSearchId());
	
	            HashMap<Integer, String> userMap = new HashMap<>();
	
	            for (Integer userId : userIds) {
	                try {
	                    UserInfo uinfo = ixConn.ix().checkoutUser(userId.toString(), CheckoutUsersC.BY_IDS_RAW, LockC.NO);
	                    userMap.put(userId, uinfo.getName());
	                }
	                catch (Exception ignored) {
	                }
	            }
	
	            for (int i = 0; i < workflowList.length; i++) {
	                Object[] data = workflowList[i];
	                HashMap<String, Object> dic = new HashMap<>();
	                Integer userId = (Integer)data[6];
	
	                dic.put("workflow.flowId", data[0]);
	                dic.put("workflow.nodeId", data[1]);
	                dic.put("workflow.flowName", data[2]);
	                dic.put("workflow.nodeName", data[3]);
	                dic.put("workflow.templateId", data[5]);
	                dic.put("workflow.userId", userId);
	
	                if (userMap.containsKey(userId))
	                    dic.put("workflow.userName", userMap.get(userId));
	
	                Integer objId = (Integer)data[4];
	                Sord sord = null;
	                for (Sord s : fr.getSords()) {
	                	if (s.getId() == objId) {
	                        sord = s;
	                        break;
	                    }
	                }
	
	                if (sord != null) {
	                    dic.put("sord.name", sord.getName());
	                    dic.put("sord.kind", sord.getKind());
	                    dic.put("sord.ownerName", sord.getOwnerName());
	                    dic.put("sord.guid", sord.getGuid());
	                    dic.put("sord.id", sord.getId());
	
	                    for (ObjKey objKey: sord.getObjKeys()) {
	                    	if (objKey.getData() != null && objKey.getData().length > 0) {
	                    		if (objKey.getData().length > 1)
	                    			dic.put("objKey." + objKey.getName(), objKey.getData());
	                    		else
	                    			dic.put("objKey." + objKey.getName(), objKey.getData()[0]);
	                    	}
	                    }
	                }
	
	                records.add(dic);
	            }
	        }

	        Gson gson = new Gson();
	        return gson.toJson(records);
        }
        catch (RemoteException rex) {
            if (log.isErrorEnabled())
                log.error("Error running get data view: ", rex);
            throw rex;
        }
    }
    
    public String RF_SWXTools_OSGI_checkWorkflowNodeIds(IXServerEventsContext ec, String args) throws RemoteException {
    	return "";
    }
    
    public String RF_SWXTools_OSGI_getGlobalSettings(IXServerEventsContext ec, String args) throws RemoteException {
    	SimpleParameterMap map = SimpleParameterMap.fromArgs(args);
    	boolean raw = false;
    	String fileName = null;

    	if (map.size() > 0) {
    		raw = map.getBoolean("raw");
    		fileName = map.getString("fileName");
    	}
    	else
    		fileName = args;
    	
    	GlobalSettingsCache cache = ((Activator)activator).getSettingsCache();
    	GlobalSettingsFile file = cache.getFiles().get(fileName);

    	if (file == null)
    		throw new RemoteException ("Unknown config file " + fileName);

    	if (raw) {
    		if (log.isInfoEnabled())
    			log.info("Returning raw version of file " + fileName);
    		return file.getFileData();
    	}

    	return file.toJson();
    }

    public String RF_SWXTools_OSGI_setGlobalSettings(IXServerEventsContext ec, String args) throws RemoteException {
    	Activator activator = (Activator)this.activator;
    	activator.getIxConnect(ec);
    	SimpleParameterMap map = SimpleParameterMap.fromArgs(args);
    	boolean isAdmin = false;

    	if (isAdmin && map.size() > 0) {
    		for (Map.Entry<String, Object> entry : map.entrySet()) {
    			boolean isString = entry.getValue() instanceof String;
    		}				
    	}

    	return "";
    }
    
    public String RF_SWXTools_OSGI_findSords(IXServerEventsContext ec, String args) throws RemoteException {
        try {
            try (DBHelper dbHelper = new DBHelper(ec, null, activator, getDBEngine())) {
                DBResult res = null;
                SimpleListResult slr = new SimpleListResult();

                try {
                    DBSearchRequest request = DBSearchRequest.fromJson(args);
                    String sqlString = null;

                    try {
                        res = dbHelper.executeSearch(request, false);

                        sqlString = res != null ? res.SQLString : null;
                        slr.setDetail(sqlString);

                        if (res.isError())
                            throw res.Exception;

                        res.toSimpleList(slr);
                    }
                    catch (Exception ex) {
                        if (log.isErrorEnabled()) {
                            String compressedRequest = "<errserialize>";
                            try {
                                compressedRequest = request.toJson(false, false);
                            }
                            catch (Exception ignored) {
                            }

                            if (log.isErrorEnabled()) {
                                log.error("Error executing findSords request: " +
                                		compressedRequest +
                                		" --> " + ex.getMessage() +
                                        " (SQL := " + sqlString + ")");
                            }
                        }

                        slr.setCode(ResponseCode.Error);
                        slr.setExceptionText(ex.getMessage());
                        slr.setDetail(sqlString);
                    }
                    finally {
                        if (res != null)
                            res.close();
                    }
                }
                catch (Exception ex) {
                    if (log.isErrorEnabled())
                        log.error("Error parsing incoming JSON request " + args + " --> ", ex);

                    slr.setCode(ResponseCode.Error);
                    slr.setExceptionText(ex.getMessage());
                }

                return slr.toJson();
            }
        }
        catch (Throwable thrown) {
            // passes checked exceptions from closing the helper on without declaring them
            throw rethrow$(thrown);
        }
    }

    public String RF_SWXTools_OSGI_getAggregatedValues(IXServerEventsContext ec, String args) throws RemoteException {
    	GetAggregatedValuesParameters para = GetAggregatedValuesParameters.fromJson(args);
    	GetAggregatedValuesResponse resp = new GetAggregatedValuesResponse();

    	IXConnection ixConn = activator.getIxConnect(ec);

    	String maskName = para.getMaskName();
        DocMask docMask = null;
        boolean isTableOrg = false;
        Integer maskId = null;
        Integer lineId = null;

        if (maskName != null && maskName.length() > 0) {
        	docMask = ixConn.ix().checkoutDocMask(maskName, DocMaskC.mbAll, LockC.NO);
        	// data organisation 1: index data is kept in a keywording table
        	if (docMask.getDataOrganisation() == 1)
        		isTableOrg = true;

        	for (DocMaskLine dml : docMask.getLines()) {
        		if (dml.getKey().equalsIgnoreCase(para.getKeyName())) {
        			lineId = dml.getId();
        			break;
        		}
        	}

        	maskId = docMask.getId();
        }
        
        String dbColName = "obj.objid";
        boolean isFunction = para.getAggregateFunction() != null && para.getAggregateFunction().length() > 0;
        ArrayList<String> sqlWhere = new ArrayList<>();
    	DBConnection db = new DBConnection();
    	
        String sql = "SELECT ";
        
        if (para.getMaxResults() != null && !isFunction) {
        	try {
        		if (!db.isOracle())
        			sql += " TOP " + para.getMaxResults() + " ";
        	}
        	catch (Exception ignored) {}
        }
        
        if (isFunction)
        	sql += requireSqlIdentifier(para.getAggregateFunction()) + "(";
        
        String tableName;
        String matchField;
        
        if (!TextUtils.isBlank(para.getKeyName())) {
        	if (isTableOrg) {
        		if (isFunction)
        			dbColName = requireSqlIdentifier(para.getKeyName()).toLowerCase();
        		tableName = "keywording_" + maskId + " kw";
        		matchField = "kw.parentid";
        	}
        	else {
        		if (isFunction)
            		dbColName = "okx.okeydata";
            	tableName = "objkeys okx";
            	matchField = "okx.parentid";        		
        	}
        }
        else {
        	dbColName = "obj.objid";
        	tableName = "objekte obj";
        	matchField = "";
        }
        
        sql += dbColName;
        
        if (isFunction)
        	sql += ")";
        
        sql += " FROM " + tableName;
        
        if ((maskId != null && !isTableOrg) || para.isIncludeDeleted()) {
        	boolean isJoined = false;
        	
        	if (!sql.endsWith("objekte obj")) {
            	sql += " INNER JOIN objekte obj ON obj.objid = " + matchField;
            	isJoined = true;
            }

            if (!para.isIncludeDeleted()) {
            	if (!isJoined)
            		sqlWhere.add("obj.objstatus = 0");
            	else
            		sql += " AND obj.objstatus = 0";
            }

            if (maskId != null && !isTableOrg) {
            	if (!isJoined)
            		sqlWhere.add("obj.objmask = " + maskId);
            	else
            		sql += " AND obj.objmask = " + maskId;
            }
        }

        if (para.getCriteria().size() > 0) {
        	if (isTableOrg) {            
	        	for (Map.Entry<String, Object> entry : para.getCriteria().entrySet()) {
	        		String data = entry.getValue().toString().replaceAll("'",  "''").replaceAll("\\*", "%");
	        		String oper = " = ";
	        		
	        		if (data.contains("%"))
	        			oper = " LIKE ";
	        		
	        		sqlWhere.add("kw." + requireSqlIdentifier(entry.getKey()) + " " + oper + " '" + data + "'");
	        	}
        	}
        	else {
        		int keyIndex = 0;
        		
        		for (Map.Entry<String, Object> entry : para.getCriteria().entrySet()) {
        			String alias = "obk" + keyIndex;
        			Object obj = entry.getValue();
        			ArrayList<Object> vals = new ArrayList<>();
        			String joinType = null;
        			
        			if (obj instanceof Object[])
        				vals.addAll(Arrays.asList((Object[])obj));
        			else
        				vals.add(obj);
        			
        			int idx = 0;
        			boolean outerJoin = false;
        			
	        		for (Object val : vals) {
	        			String data = val != null ? val.toString() : null;
	        			String oper = " = ";
	        			
	        			if (!TextUtils.isBlank(data)) {
	        				if (idx == 0 && vals.size() == 1)
	        					joinType = " INNER JOIN ";
	        				data = data.replaceAll("'",  "''").replaceAll("\\*", "%");
	        			}
	        			
	        			if (data != null) {
		        			if (data.contains("%")) {
		        				if (data.startsWith("!")) {
		        					oper = " NOT LIKE ";
		        					data = data.substring(1);
		        				}
		        				else
		        					oper = " LIKE ";
		        			}
		        			else {
		        				if (data.startsWith("!")) {
		        					oper = " <> ";
		        					data = data.substring(1);
		        				}
		        				else
		        					oper = " = ";
		        			}
	        			}
	        			
	        			if (joinType == null) {
	        				joinType = " LEFT OUTER JOIN ";
	        				outerJoin = true;
	        			}
	        			
	        			sql += joinType + " objkeys " + alias + " ON " + alias + ".okeyname = '" + entry.getKey().replaceAll("'", "''") + "' " +
	                              "AND " + alias + ".parentid = obj.objid ";
	        			
	        			if (!outerJoin)
	        				sql += "AND " + alias + ".okeydata " + oper + "'" + data + "'";
	        			else {
	        				if (data == null)
	        					sqlWhere.add(alias + ".okeydata IS NULL");
	        				else
	        					sqlWhere.add(alias + ".okeydata " + oper + "'" + data + "'");	        					
	        			}
	        		}
	        		
	        		keyIndex++;
        		}   
        	}
        }
        
        if (!isTableOrg && !TextUtils.isBlank(para.getKeyName()))
        	sqlWhere.add("okx.okeyname = '" + para.getKeyName().replaceAll("'", "''") + "'");
        
        if (para.getMinObjectId() != null)
        	sqlWhere.add("obj.objid >= " + para.getMinObjectId());

        if (para.getMaxObjectId() != null)
        	sqlWhere.add("obj.objid <= " + para.getMaxObjectId());
        
        if (!TextUtils.isBlank(para.getWorkflowTemplateName())) {
        	WFDiagramZ wfz = new WFDiagramZ(1L);
        	try {
        		WFDiagram diag = ixConn.ix().checkoutWorkFlow(para.getWorkflowTemplateName(), WFTypeC.TEMPLATE, wfz, LockC.NO);
        		sql += " LEFT OUTER JOIN workflowactivedoc wad ON wad.wf_eloobjid = obj.objid AND wad.wf_nodeid = 0 AND wad.wf_template = " + diag.getId();
        		sql += " LEFT OUTER JOIN workflowcompletiondoc wcd ON wcd.wf_eloobjid = obj.objid AND wcd.wf_nodeid = 0 AND wcd.wf_template = " + diag.getId();
        	}
        	catch(Exception ex) {
        		throw new RemoteException ("Invalid workflow template " + para.getWorkflowTemplateName());
        	}
        }
        
        if (sqlWhere.size() > 0)
        	sql += " WHERE " + String.join(" AND ", sqlWhere.toArray(new String[] {}));

        if (!isFunction && !dbColName.equalsIgnoreCase("obj.objid"))
        	sql += " GROUP BY " + dbColName;
        
        resp.setSqlString(sql);
        
        try {
        	Object[][] rows = db.query(sql);
        	for (int i = 0; i < rows.length; i++)
        		resp.getValues().add(rows[i][0].toString());	
        }
        catch (Exception ex) {
        	resp.setErrorText(ex.toString());
        	resp.setError(true);
        }

        return resp.toJson();
    }

    private static String requireSqlIdentifier(String name) throws RemoteException {
    	if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*"))
    		throw new RemoteException("Invalid identifier " + name);
    	return name;
    }

}
