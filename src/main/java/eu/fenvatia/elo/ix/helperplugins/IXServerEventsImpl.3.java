package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.elo.ix.client.AclItem;
import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.FileData;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.LockC;
import de.elo.ix.client.MapData;
import de.elo.ix.client.MapValue;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFDiagramC;
import de.elo.ix.client.WFDiagramZ;
import de.elo.ix.client.WFEditNode;
import de.elo.ix.client.WFNode;
import de.elo.ix.client.WFNodeAssoc;
import de.elo.ix.client.WFTypeC;
import de.elo.ix.client.plugin.IXServerEventsBase;
import de.elo.ix.client.plugin.InitializePlugin;
import eu.fenvatia.elo.ix.helperplugins.structures.GetObjectInfoParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.GetObjectInfoResult;
import eu.fenvatia.elo.ix.helperplugins.structures.GetWorkflowParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.GetWorkflowResult;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleAclItem;
import eu.fenvatia.elo.ix.helperplugins.structures.WorkflowNode;
import eu.fenvatia.elo.ix.helperplugins.structures.WorkflowNodeType;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IXServerEventsImpl extends IXServerEventsBase implements InitializePlugin {

  private static Logger log = LoggerFactory.getLogger(IXServerEventsImpl.class);

  public String RF_SWXTools_OSGI_getObjectInfo(IXServerEventsContext context, String args) throws RemoteException  {
    try {
    try {      
      String ret = null;
      GetObjectInfoParameters params = GetObjectInfoParameters.fromJson(args);
      GetObjectInfoResult result = new GetObjectInfoResult();
      
      IXConnection ixConn = activator.getIxConnect(context);
      
      Integer wfId = null;
      if (params.getWorkflowId() != null && params.getWorkflowId().length() > 0) {
        WFDiagram wfDiag = null;
        WFDiagramZ wfDiagZ = new WFDiagramZ(WFDiagramC.mbLean.getBset() | 0x20L | 0x40L); 
        wfDiag = activator.getIxConnectAdmin().ix().checkoutWorkFlow(params.getWorkflowId(), WFTypeC.ACTIVE, wfDiagZ, LockC.NO); 
        if (params.getObjectId()!=null && params.getObjectId().length()!=0 && !params.getWorkflowId().startsWith("(")) {
          result.setObjectId(wfDiag.getObjId());
          params.setObjectId(wfDiag.getObjId());
          wfId = Integer.parseInt(params.getWorkflowId());
        } else {
          result.setObjectId(wfDiag.getObjId());        
          params.setWorkflowId(Integer.toString(wfDiag.getId()));
          params.setObjectId(wfDiag.getObjId());
          wfId = wfDiag.getId();
        }
        
        result.setWorkflowId(params.getWorkflowId());        
        result.setNodeId(params.getNodeId());
        result.setWorkflowName(wfDiag.getName());  
        result.setWorkflowTemplate(wfDiag.getTemplateName());
        
        if (wfDiag != null) {
          ArrayList<WorkflowNode> wfNodes = new ArrayList<WorkflowNode>();
          
          for (WFNode wfNode : wfDiag.getNodes()) {
            WorkflowNode node = Tools.convertWfNode(wfNode);
            String nodeName = wfNode.getName().toUpperCase();
            if (wfNode.getProperties()!=null && wfNode.getProperties().length() > 0) {
              try {
                Map<String, Object> mapObj = new Gson().fromJson(wfNode.getProperties(), new TypeToken<HashMap<String, Object>>() {}.getType());  
                if (mapObj.containsKey("name")) {
                  nodeName = (String)mapObj.get("name");
                }
              } catch (Exception ex) {
                // unparsable properties keep the upper-cased node name
              }
            }
            
            node.setScriptName(nodeName);
            
            String userName = wfNode.getUserName();
            String nodePrefix = "IX_WF_NODE_" + nodeName;            
              
            result.getObjKeys().put(nodePrefix, new String[] {userName});
            wfNodes.add(node);
          }
          result.setWorkflowNodes(wfNodes.toArray(new WorkflowNode[0]));
        }     
        
        if (params.getNodeId() != null) { 
          try {
            int activeWorkflowId = Integer.parseInt(params.getWorkflowId());            
            WFEditNode editNode = activator.getIxConnectAdmin().ix().beginEditWorkFlowNode(activeWorkflowId, params.getNodeId(), LockC.NO);
            
            ArrayList<WorkflowNode> succNodes = new ArrayList<WorkflowNode>();
            
            for (WFNode wfNode : editNode.getSuccNodes()) {
              succNodes.add(Tools.convertWfNode(wfNode));
            }
            
            result.setWorkflowSuccessorNodes(succNodes.toArray(new WorkflowNode[0]));
            
            for (WorkflowNode wfSuccNode : succNodes) {
              WorkflowNodeType wfNodeType = wfSuccNode.getType();
              int wfNodeId = wfSuccNode.getId();
              
              try {
                if (wfDiag.getMatrix() != null) {            
                  ArrayList<WorkflowNode> personNodes = new ArrayList<WorkflowNode>();
                  
                  while(wfNodeType == WorkflowNodeType.Collect || wfNodeType == WorkflowNodeType.Split) {
                    int currentNodeId = wfNodeId;
                    Stream<WFNodeAssoc> stmAssocs = Arrays.stream(wfDiag.getMatrix().getAssocs());   
                    WFNodeAssoc[] nodeAssocs = stmAssocs.filter(t -> t.getNodeFrom() == currentNodeId && t.getType() == -3).toArray(WFNodeAssoc[]::new);
                    
                    wfNodeType = WorkflowNodeType.Invalid;
                    
                    for (WFNodeAssoc assoc : nodeAssocs) {
                      WFNode targetNode = null;
                      try {
                        targetNode = Arrays.stream(wfDiag.getNodes()).filter(t -> t.getId() == assoc.getNodeTo()).findFirst().get();
                      } catch (Exception ex) {                       
                      }
                      
                      if (targetNode == null) {
                        continue;
                      }
                      
                      wfNodeType = Tools.getWfNodeType(targetNode.getType());
                      
                      if (wfNodeType == WorkflowNodeType.Person) {
                        personNodes.add(Tools.convertWfNode(targetNode));
                        continue;
                      }
                      if (wfNodeType == WorkflowNodeType.Collect || wfNodeType == WorkflowNodeType.Split) {
                        wfNodeId = targetNode.getId();
                        break;
                      }
                    }
                    
                    
                    if (personNodes.size() > 0) {
                      break;
                    }
                    
                  }
                  
                  
                  if (personNodes.size() > 0) {
                    wfSuccNode.setNextPersonNodes(personNodes.toArray(new WorkflowNode[0]));
                  }           
                }
              } catch (Exception ex) {
                if (log.isErrorEnabled()) {
                  log.error("Error collecting next person nodes: ", ex);
                }
              }
            }
            
          } catch (Exception ex) {
            String msg = ex.getMessage();
            boolean isNotActive = msg.contains("WF task is not active");
            if (isNotActive) {              
              result.setWorkflowNeedsAccept(true);
            } else {
              result.setWorkflowError(true);
            }
          }
        }
      }
      
      SordZ sordz = SordC.mbLean;
      
      if (params.isIncludeMemo()) {
        sordz = new SordZ(sordz.getBset() | 0x200000L);
      }
      
      if (params.isIncludeAclItems()) {
        sordz = new SordZ(sordz.getBset() | 0x10000000000L);
      }
      
      Sord sord = ixConn.ix().checkoutSord(params.getObjectId(), sordz, LockC.NO);
      
      result.setMaskName(sord.getMaskName());
      result.setMaskId(sord.getMask());
      result.setMemo(sord.getDesc());
      
      if (sord.getObjKeys() != null) {
        for (ObjKey objKey : sord.getObjKeys()) {
          if (objKey.getData() != null && objKey.getData().length > 0) {
            result.getObjKeys().put("IX_GRP_" + objKey.getName(), objKey.getData());
          }
        }
      }
      
      if (sord.getAclItems() != null) {
        ArrayList<SimpleAclItem> aclItems = new ArrayList<SimpleAclItem>();
        for(AclItem aclItem : sord.getAclItems()) {
          SimpleAclItem sai = new SimpleAclItem();
          String rights = "";
          int access = aclItem.getAccess();
          
          sai.setUserName(aclItem.getName());
          
          // access bits: read, write, edit, list, delete, permission
          if ((access & 1) == 1) {
            rights += "R";
          }
          if ((access & 2) == 2) {
            rights += "W";
          }
          if ((access & 8) == 8) {
            rights += "E";
          }
          if ((access & 0x10) == 16) {
            rights += "L";
          }
          if ((access & 4) == 4) {
            rights += "D";
          }
          if ((access & 0x20) == 32) {
            rights += "P";
          }
          
          sai.setRights(rights);
          aclItems.add(sai);
        }
        
        result.setAclItems(aclItems.toArray(new SimpleAclItem[0]));
      }
      
      if (params.getMapFields() != null && params.getMapFields().length > 0) {
        String[] keyNames = params.getMapFields();
        String mapId;
        
        if (params.getMapDomain().equalsIgnoreCase("wfactive")) {
          mapId = Integer.toString(wfId);
        } else {
          mapId = Integer.toString(sord.getId());
        }
        
        MapData mapData = ixConn.ix().checkoutMap(params.getMapDomain(), mapId, keyNames, LockC.NO);
        
        for (Map.Entry<String, MapValue> entry : mapData.getMapItems().entrySet()) {
          MapValue mv = entry.getValue();
          if (mv.getBlobValue() != null) {
            String contentType = mv.getBlobValue().getContentType();
            if (contentType.equalsIgnoreCase("text/plain")) {
              FileData fd = mv.getBlobValue();
              byte[] data = fd.getData();
              if (data == null) {
                try (InputStream stream = fd.getStream(); ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
                  byte[] buffer = new byte[32768];
                  int read = 0;
                  while (true) {
                    read = stream.read(buffer, 0, buffer.length);
                    if (read <= 0) {
                      break;
                    }
                    bos.write(buffer, 0, read);
                  }
                  data = bos.toByteArray();
                } catch (Exception ex) {
                  log.error("Error reading blob data");
                }
              }              
              
              result.getMapBlobs().put(mv.getKey(), new String(data, StandardCharsets.UTF_8));
            }
          } else {
            result.getMapValues().put(mv.getKey(), mv.getValue());
          }          
        }        
      }
      
            
      ret = result.toJson();
      
      return ret;
      
    } catch (Exception ex) {
      if (log.isErrorEnabled()) {
        log.error("Error while executing getobjectinfo: ", ex);
      }
      throw ex;
    }
    } catch (Throwable undeclared) {
      throw rethrow$(undeclared);
    }
  }
  
  
  public Any RF_SWXTools_getWorkflows(IXServerEventsContext context, Any args) throws RemoteException {
    return RF_SWXTools_OSGI_getWorkflows_Any(context, args);
  }
  
  
  public Any RF_SWXTools_OSGI_getWorkflows_Any(IXServerEventsContext context, Any args) throws RemoteException {
    Object[] tmp = (Object[])AnyToObject.toObject(args);
    GetWorkflowParameters parameters = new GetWorkflowParameters();
    parameters.setUserId(tmp[0].toString());
    parameters.setIncludeGroups(tmp.length > 1?Tools.parseBool(tmp[1]):false);
    parameters.setTemplateNames(tmp.length > 2?new String[] {(String)tmp[2]}:new String[] {});
    parameters.setIncludeDeputies(tmp.length > 3?Tools.parseBool(tmp[3]):true);
    parameters.setObjId(tmp.length > 4?new String[] {tmp[4].toString()}:null);
    
    GetWorkflowResult res = RF_SWXTools_OSGI_getWorkflows_Internal(context, parameters, true);
    return AnyToObject.fromObject(res.getData());
  }
  
  public String RF_SWXTools_OSGI_getWorkflows(IXServerEventsContext context, String args) throws RemoteException  {
    GetWorkflowParameters parameters = GetWorkflowParameters.fromJson(args);    
    return RF_SWXTools_OSGI_getWorkflows_Internal(context, parameters, false).toJson();    
  }
  
}
