package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;
import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.ArcPath;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.DocMaskZ;
import de.elo.ix.client.ForwardWorkflowNodeInfo;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.KeywordsDynamicInfo;
import de.elo.ix.client.KeywordsDynamicResult;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Note;
import de.elo.ix.client.NoteC;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.WFDelegateNodeInfo;
import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFDiagramC;
import de.elo.ix.client.WFDiagramZ;
import de.elo.ix.client.WFEditNode;
import de.elo.ix.client.WFNode;
import de.elo.ix.client.WFTypeC;
import de.elo.ix.client.plugin.IXServerEventsBase;
import de.elo.ix.client.plugin.InitializePlugin;
import de.elo.ix.jscript.DBConnection;
import eu.fenvatia.elo.ix.helperplugins.structures.ForwardWorkflowParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.GetDynamicKeywordsParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.GetDynamicKeywordsResult;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IXServerEventsImpl extends IXServerEventsBase implements InitializePlugin {
	
	private static Logger log = LoggerFactory.getLogger(IXServerEventsImpl.class);
	
	public Any RF_SWXTools_OSGI_executeSearch(IXServerEventsContext ec, Any args) throws RemoteException {
		try {
			String jsonRequest = (String) AnyToObject.toObject(args);
			DBSearchRequest request = DBSearchRequest.fromJson(jsonRequest);

			try (DBHelper dbHelper = new DBHelper(ec, null, activator, this.getDBEngine()); ) {
				Object[][] ret;
				try (DBResult res = dbHelper.executeSearch(request, true)) {
					ret = res.DirectResult;			
				} catch (Exception e) {			
					throw new RemoteException(e.getMessage());
				}
				return AnyToObject.fromObject(ret);	
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}
	
	/**
	 * delegateWorkflow
	 * Arguments are encoded in JSON format string - see ForwardWorkflowParameters object
	 */
	public Any RF_SWXTools_OSGI_delegateWorkflow(IXServerEventsContext ec, Any args) throws RemoteException {
		String jsonRequest = (String) AnyToObject.toObject(args);
		return AnyToObject.fromObject(this.RF_SWXTools_OSGI_forwardWorkflow_String(ec, jsonRequest));
	}
	
	/**
	 * forwardWorkflow
	 * Arguments are encoded in JSON format string - see ForwardWorkflowParameters object
	 */
	public Any RF_SWXTools_OSGI_forwardWorkflow(IXServerEventsContext ec, Any args) throws RemoteException {
		String jsonRequest = (String) AnyToObject.toObject(args);
		return AnyToObject.fromObject(this.RF_SWXTools_OSGI_forwardWorkflow_String(ec, jsonRequest));
	}
	
	public String RF_SWXTools_OSGI_forwardWorkflow_String(IXServerEventsContext ec, String args) throws RemoteException {
		ForwardWorkflowParameters request = ForwardWorkflowParameters.fromJson(args);
		String ret = "OK";
		boolean isLocked = false;
		int flowId = -1;
		int nodeId = -1;
		IXConnection ixConn = null;
		if (log.isInfoEnabled())
			log.info(new StringBuilder("Starting ").append("RF_SWXTools_OSGI_forwardWorkflow_String").append(" for ").append(request.getWorkflowId()).append(", ").append(request.getNodeId()).toString());
		try {
			ixConn = this.activator.getIxConnect(ec);
			nodeId = request.getNodeId();
			boolean isDelegation = request.getDelegateUsers() != null && request.getDelegateUsers().length > 0;						
			// lean member set plus bit 0x20
			long bset = WFDiagramC.mbLean.getBset();
			bset|=0x20;
			WFDiagram wfDiag = ixConn.ix().checkoutWorkFlow(request.getWorkflowId(),
					WFTypeC.ACTIVE, new WFDiagramZ(bset), LockC.NO);
			for (WFNode wfNode : wfDiag.getNodes()) {
				if (wfNode.getId() == nodeId) {
					if (wfNode.getUserId() != ixConn.getUserId()) {
						if (log.isInfoEnabled())
							log.info(new StringBuilder("Taking workflow node ").append(nodeId).append(", ").append(wfDiag.getId()).toString());	
						ixConn.ix().takeWorkFlowNode(wfDiag.getId(), nodeId, Integer.toString(ixConn.getUserId()), 0, LockC.NO);
					}
					break;
				}
			}
			flowId = wfDiag.getId();	
			if (!isDelegation) {
				List<Integer> succNodeIds = new ArrayList<Integer>();
				List<String> succNodeIdStrs = new ArrayList<String>();
				WFEditNode editNode = ixConn.ix().beginForwardWorkflowNode(flowId, nodeId, null, LockC.NO);
				isLocked = true;
				for (WFNode succNode : editNode.getSuccNodes()) {
					boolean activate = true;
					if (request.getActivationNodes() != null && request.getActivationNodes().length > 0) {
						activate = false;
						for (String an : request.getActivationNodes()) {
							if (an.equals(Integer.toString(succNode.getId())) || an.equalsIgnoreCase(succNode.getName())) {
								activate = true;
								break;
							}								
						}
					}
					if (activate) {
						succNodeIds.add(succNode.getId());
						succNodeIdStrs.add(Integer.toString(succNode.getId()));
					}
				}				
				
				ForwardWorkflowNodeInfo fwdInfo = new ForwardWorkflowNodeInfo();		
				fwdInfo.setTerminateWorkflow(false);
				fwdInfo.setNode(editNode.getNode());
				fwdInfo.setSuccessorNodesToActivate(succNodeIds);
				ixConn.ix().forwardWorkflowNode(flowId, nodeId, fwdInfo, LockC.NO);
				ret =  String.join(",", succNodeIdStrs.toArray(new String[0]));
			}	
			else {
				WFDelegateNodeInfo delegateNodeInfo = new WFDelegateNodeInfo();
				delegateNodeInfo.setFlowId(Integer.toString(flowId));
				delegateNodeInfo.setNodeId(nodeId);
				if(request.getDelegateUsers().length == 1) delegateNodeInfo.setDelegateToUserId(request.getDelegateUsers()[0]);
				else delegateNodeInfo.setDelegateToUserIds(Arrays.asList(request.getDelegateUsers()));
				delegateNodeInfo.setDelegateNodeMoveX(200);
				delegateNodeInfo.setDelegateNodeMoveY(0);
				delegateNodeInfo.setDelegateParallel(false);
				String delegateNodeName=request.getDelegateNodeName();
				if(delegateNodeName==null||delegateNodeName.length()==0){
					for(WFNode wfNode:wfDiag.getNodes()){
						if(wfNode.getId()==nodeId){
							delegateNodeName=wfNode.getName();
							break;
						}
					}
				}
			
				delegateNodeInfo.setDelegateNodeName(delegateNodeName);
				ixConn.ix().delegateWorkFlowNode(delegateNodeInfo, LockC.NO);
			}
			
			// Note hinzufügen
	    	if(request.getNoteText()!=null&&request.getNoteText().length()>0){
	    		Note note = ixConn.ix().createNote(wfDiag.getObjId());	
	    		if(request.getNoteColor()!=null&&request.getNoteColor().length()>0){
	    			note.setColor(Color.decode(request.getNoteColor()).getRGB());
	    		}
				note.setDesc(request.getNoteText());
				note.setType(3);	   		
	    		ixConn.ix().checkinNotes(wfDiag.getObjId(), new Note[]{note}, NoteC.mbAll, LockC.NO);
			}
		} catch (Exception e) {			
			if (log.isErrorEnabled())
				log.error(new StringBuilder("Error forwarding workflow ").append(flowId).append(": ").toString(), e);
			if (isLocked && flowId != -1)
				ixConn.ix().forwardWorkflowNode(flowId, nodeId, null, LockC.YES);
			ret = new StringBuilder("ERRFORWARD: ").append(e.getMessage()).toString();
		}
		return ret;
	}
	
	public Any RF_SWXTools_OSGI_getArcPaths(IXServerEventsContext ec, Any args) throws RemoteException {		
		String objId = (String) AnyToObject.toObject(args);
		SordZ sordz = new SordZ(562949953421312L);
		Sord sord = activator.getIxConnectAdmin().ix().checkoutSord(objId, sordz, LockC.NO);	
		ArrayList<Object[]> ret = new ArrayList<Object[]>();
		
        for (int i = 0; i < sord.getRefPaths().length; i++) {
        	ArcPath ap = sord.getRefPaths()[i];
        	ArrayList<Integer> ids = new  ArrayList<Integer>();
        	ArrayList<String> names = new ArrayList<String>();
        	ArrayList<String> guids = new ArrayList<String>();
        	for(int j=0;j<ap.getPath().length;j++) {
        		ids.add(ap.getPath()[j].getId());
        		guids.add(ap.getPath()[j].getGuid());
        		names.add(ap.getPath()[j].getName());
        	}
        	ret.add(new Object[] {ap.getPathAsString(), ids, names, guids});
        }		
		return AnyToObject.fromObject(ret);
	}
	/**
	 * Returns the ESearch fulltext timestamp and the last object timestamp.
	 */	
	public Any RF_SWXTools_OSGI_getFulltextTimestamp(IXServerEventsContext ec, Any args) throws RemoteException {		
		if (log.isInfoEnabled())
			log.info("Get Fulltext timestamp");
		String esearchTimeStamp = null, lastObjTimeStamp = null;	
		String sql = "";
		Object[][] rows = null;
		Object[] ret = null;
		try {
			DBConnection db = activator.getDBConnection(ec);				
			//ELO 11 Fulltext time stamp
			sql = "SELECT optval FROM eloixopt WHERE optname = 'esearch.updater.fromTs'";
			rows = db.query(sql);
			if (rows.length > 0) {
				if (log.isInfoEnabled())
					log.info(new StringBuilder("Found ELO 11 + timestamp ").append(rows[0][0]).toString());
				esearchTimeStamp = rows[0][0].toString();
			}
			else {
				sql = "SELECT optval FROM eloixopt WHERE optname = 'ixEloAccount'";	
				rows = db.query(sql);
				if (rows.length == 0)
					throw new  RemoteException("Cannot find ixEloAccount in eloixopt");
				String esearchUser = rows[0][0].toString();
				UserInfo[] users = activator.getIxConnectAdmin().ix().checkoutUsers(new String[]{ esearchUser }, CheckoutUsersC.BY_IDS_RAW, LockC.NO);
				int userId = users[0].getId();
				sql = "SELECT optvalue FROM profileopts WHERE userid = " + userId  + 
						" AND optkey LIKE '%Elo.Search2.fromTS%'";
				rows = db.query(sql);
				if (rows.length > 0) 
					esearchTimeStamp = rows[0][0].toString().replace(".", "");				
				else {
					if (log.isInfoEnabled())
						log.info("Cannot find ESearch timestamp in profileopts");
				}
			}
			
			sql = "SELECT MAX(objtstamp) FROM objekte";
			rows = db.query(sql);
			if (rows.length > 0) 
				lastObjTimeStamp = rows[0][0].toString().replace(".", "");
			
			ret = new Object[] { esearchTimeStamp, lastObjTimeStamp };
		}
		catch (Exception ex) {
			if (log.isErrorEnabled())
				log.error("Error getting fulltext timestamp: ", ex);
		}		
		return AnyToObject.fromObject(ret);
	}
	
	/**
	 * CSV-Text aus Datenbankabfrage erzeugen:
	 * arg[0] = sql abfrage
	 * arg[1] = datenbankname (optional)
	 * arg[2] = trennzeichen (optional, Standard ;)
	 * arg[3] = anführungszeichen (optional, Standard ")
	 */	
	public Any RF_SWXTools_OSGI_getCSVFile(IXServerEventsContext ec, Any args) throws RemoteException {	
		try {
			try (DBHelper dbHelper = new DBHelper(ec, null, activator, this.getDBEngine()); ) {	
				Object[] oargs = (Object[]) AnyToObject.toObject(args);
				String sql = (String) oargs[0];
				String dbResName = oargs.length > 1 ? (String)oargs[1] : null;
				String delimiter = oargs.length > 2 ? (String)oargs[2] : ";";
				String quotes = oargs.length > 3 ? (String)oargs[3] : "\"";
				Object[] dataSet = (Object[])dbHelper.executeSqlInternal(dbResName, true, new Object[] {sql}, 0);
				Object[] csvData =	(Object[])dataSet[0];
				Object[] headers = (Object[])csvData[0];
				Object[] types = (Object[])csvData[1];
				ArrayList<String> lines = new ArrayList<String>();
				// headers
				for(int i=0;i<headers.length;i++) {
					headers[i] =  quotes + headers[i] + quotes;
				}
				lines.add(Tools.join(headers, delimiter));
				// data:
				for(int idx=2;idx<csvData.length;idx++) {
					Object[] row = (Object[])csvData[idx];
					for(int i=0;i<row.length;i++) {				
						row[i] = quotes + row[i] + quotes;
					}
					lines.add(Tools.join(row, delimiter));
				}
				// string zurückgeben
				return AnyToObject.fromObject(String.join("\r\n", lines.toArray(new String[0])));
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	public String RF_SWXTools_OSGI_getDynamicKeywords_String(IXServerEventsContext ec, String args) throws RemoteException {
		try {
			String ret=null;
			IXConnection ixConn = this.activator.getIxConnect(ec);
			if (ixConn == null) {
				throw new RemoteException("Cannot acquire IXConnection for current client context");
			}
			GetDynamicKeywordsParameters para=GetDynamicKeywordsParameters.fromJson(args);
			DocMask docMask = null;
			DocMaskLine dmlTarget=null;
			KeywordsDynamicInfo kwDynInfo = new KeywordsDynamicInfo();

			// Hole Maske des Dokuments
			if(para.getDocMask()!=null&&para.getDocMask().length()>0){
				if(para.getGroupName()==null||para.getGroupName().length()==0)throw new RemoteException("Group name is empty");
				DocMaskZ docMaskZ = new DocMaskZ(2251799813685248L);
				docMask = ixConn.ix().checkoutDocMask(para.getDocMask(), docMaskZ, LockC.NO);

				for(DocMaskLine dml:docMask.getLines()){
					if(dml.getKey().equalsIgnoreCase(para.getGroupName())){
						dmlTarget=dml;
						break;
					}
				}
				if(dmlTarget==null)throw new RemoteException("Invalid group name "+para.getGroupName());
			}
			if(para.getObjKeys()!=null){

				Sord sord=new Sord();
				ArrayList<ObjKey> objKeyList=new ArrayList<ObjKey>();
				boolean hasSearchValue=para.getSearchValue()!=null&&para.getSearchValue().length()>0;
				boolean searchValueFound=false;
				for(Map.Entry<String, String> entry:para.getObjKeys().entrySet()){
					ObjKey objKey=new ObjKey();
					String val=entry.getValue();
					objKey.setName(entry.getKey());
					if(hasSearchValue){
						if(entry.getKey().equalsIgnoreCase(para.getGroupName())){
							val=para.getSearchValue();
							searchValueFound=true;
						}
					}
					objKey.setData(new String[]{val});
					objKeyList.add(objKey);
				}
				if(!searchValueFound&&hasSearchValue){
					ObjKey objKey=new ObjKey();
					objKey.setName(para.getGroupName());
					objKey.setData(new String[]{para.getSearchValue()});
					objKeyList.add(objKey);
				}
				sord.setObjKeys(objKeyList.toArray(new ObjKey[0]));
				sord.setId(Integer.parseInt(para.getSordId()));
				kwDynInfo.setSord(sord);
			}
			kwDynInfo.setMaskLineFocus(dmlTarget);
			KeywordsDynamicResult kdr = ixConn.ix().checkoutKeywordsDynamic(kwDynInfo);
			GetDynamicKeywordsResult gdrk=new GetDynamicKeywordsResult();
			gdrk.setTitle(kdr.getTitle());
			gdrk.setMessage(kdr.getMessage());
			for(List<String> row:kdr.getTable()){
				HashMap<String,String> map=new HashMap<String,String>();
				for(int i=0;i<row.size();i++){
					map.put(kdr.getKeyNames().get(i), row.get(i));
				}
				gdrk.getTable().add(map);
			}
			gdrk.setCaptions(kdr.getHeader());
			gdrk.setKeyNames(kdr.getKeyNames());
			ret=	gdrk.toJson();

			return ret;
		} catch (RemoteException rex) {
			if (log.isErrorEnabled())
				log.error("RF_SWXTools_OSGI_getDynamicKeywords_String error occured: ", rex);
			throw rex;
		}
	}

}
