package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import com.google.gson.Gson;

import de.elo.ix.client.AclItem;
import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.FileData;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.KeyValue;
import de.elo.ix.client.LockC;
import de.elo.ix.client.LockZ;
import de.elo.ix.client.MapValue;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFDiagramC;
import de.elo.ix.client.WFNode;
import de.elo.ix.client.WFTypeC;
import de.elo.ix.client.ldap.Domain;
import de.elo.ix.client.ldap.LdapConfig;
import de.elo.ix.client.ldap.Server;
import de.elo.ix.client.plugin.IXServerEventsBase;
import de.elo.ix.client.plugin.InitializePlugin;
import de.elo.utils.sec.DesEncryption;
import eu.fenvatia.elo.ix.helperplugins.structures.IsUserInADGroupParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.IsUserInADGroupResult;
import eu.fenvatia.elo.ix.helperplugins.structures.SetObjectInfoParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.SetObjectInfoResult;
import eu.fenvatia.elo.ix.helperplugins.structures.SetObjectInfoResultCode;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleAclItem;
import eu.fenvatia.elo.ix.helperplugins.utils.IdAndGuid;
import eu.fenvatia.net.adsi.ADSIConnection;
import eu.fenvatia.net.adsi.ADSIUserInfo;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IXServerEventsImpl extends IXServerEventsBase implements InitializePlugin
{

    private static Logger log = LoggerFactory.getLogger(IXServerEventsImpl.class);

    private String webAppConfigDir;

    public String RF_SWXTools_OSGI_getObjMapDomains(IXServerEventsContext ec, String args)
            throws
            RemoteException
    {

        IdAndGuid id = new IdAndGuid(args);
        String ret = null;

        Sord sord = null;

        if (id.hasId())
        {

        }
        else if (id.hasGuid())
        {

        }

        return ret;
    }

    public String RF_SWXTools_OSGI_setObjectInfo_String(IXServerEventsContext ec, String args)
            throws
            RemoteException
    {

        SetObjectInfoParameters p = SetObjectInfoParameters.fromJson(args);
        SetObjectInfoResult r = new SetObjectInfoResult();

        Sord sord = null;
        WFDiagram wfDiag = null;
        IXConnection ixConn = activator.getIxConnect(ec);

        boolean autoUnlock = true;

        try
        {
            boolean sordChanged = false;
            boolean wfDiagChanged = false;
            boolean hasMemo = (p.getMemo() != null) && (p.getMemo().length() > 0);
            boolean hasShortName =
                                   (p.getShortName() != null) &&
                                   (p.getShortName().length() > 0);
            SordZ sordz = SordC.mbLean;
            Integer sordId = null;
            if (hasMemo)
            {
                // Include the memo member
                sordz = new SordZ(SordC.mbLean.getBset() | 0x200000L);
            }

            if ((p.getObjectId() != null) && (p.getObjectId().length() > 0))
            {
                if (p.getObjectId().equalsIgnoreCase("-1"))
                {
                    // Create a sord
                    sord = ixConn.ix().createSord(null, p.getMaskId(), sordz);
                }
                else
                {
                    // Checkout sord
                    sord = ixConn.ix().checkoutSord(p.getObjectId(), sordz, LockC.IF_FREE);
                }
                sordId = sord.getId();
            }

            if ((p.getWorkflowId() != null) && (p.getWorkflowId().length() > 0))
            {
                try
                {
                    wfDiag =
                           activator
                                    .getIxConnectAdmin()
                                    .ix()
                                    .checkoutWorkFlow(p.getWorkflowId(), WFTypeC.ACTIVE,
                                            WFDiagramC.mbAll, LockC.IF_FREE);
                }
                catch (Exception ex)
                {
                    String msg = ex.getMessage();
                    if (msg.contains("[ELOIX:5022]") && autoUnlock)
                    {
                        if (log.isWarnEnabled())
                        {
                            log.warn(new StringBuilder("Using force locking for workflow id ")
                                    .append(p.getWorkflowId()).toString());
                        }
                        wfDiag =
                               activator
                                        .getIxConnectAdmin()
                                        .ix()
                                        .checkoutWorkFlow(p.getWorkflowId(), WFTypeC.ACTIVE,
                                                WFDiagramC.mbAll, LockC.FORCE);
                    }
                }

            }

            ArrayList<ObjKey> al = new ArrayList<ObjKey>();
            al.addAll(Arrays.asList(sord.getObjKeys()));

            HashMap<String, WFNode> nodeMap = new HashMap<String, WFNode>();

            if (wfDiag != null)
            {
                // Iterate workflow nodes
                for (WFNode wfNode : wfDiag.getNodes())
                {
                    String nodeName = wfNode.getName().toUpperCase();

                    if ((wfNode.getProperties() != null) && (wfNode.getProperties().length() > 0))
                    {
                        try
                        {
                            Map<?, ?> mapObj = new Gson().fromJson(wfNode.getProperties(), Map.class);
                            if (mapObj.containsKey("name"))
                            {
                                nodeName = (String) mapObj.get("name");
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.toString();
                        }
                    }
                    nodeMap.put(nodeName, wfNode);
                }
            }

            for (Map.Entry<String, String[]> entry : p.getObjKeys().entrySet())
            {
                String key = entry.getKey();
                if (key.startsWith("IX_GRP_"))
                {
                    String objKeyName = key.substring("IX_GRP_".length());
                    ObjKey targetKey = null;
                    for (ObjKey objKey : al)
                    {
                        if (objKey.getName().equalsIgnoreCase(objKeyName))
                        {
                            targetKey = objKey;
                            break;
                        }

                    }
                    if (targetKey == null)
                    {
                        targetKey = new ObjKey();
                        targetKey.setName(objKeyName);
                        targetKey.setData(entry.getValue());
                        al.add(targetKey);
                        sordChanged = true;
                    }
                    else
                    {
                        // Check for changes
                        boolean sameValues = true;

                        String[] currentData = targetKey.getData();
                        String[] newData = entry.getValue();

                        if (currentData == null)
                        {
                            currentData = new String[0];
                        }

                        if (newData == null)
                        {
                            newData = new String[0];
                        }

                        if (currentData.length == newData.length)
                        {
                            for (int i = 0; i < currentData.length; i++)
                            {
                                if ((currentData[i] == null) || (newData[i] == null))
                                {
                                    sameValues = false;
                                }
                                else
                                    sameValues = currentData[i].equalsIgnoreCase(newData[i]);
                                if (!sameValues)
                                {
                                    break;
                                }
                            }
                            if (!sameValues)
                            {
                                targetKey.setData(newData);
                                sordChanged = true;
                            }
                        }
                        else
                        {
                            targetKey.setData(newData);
                            sordChanged = true;
                        }

                    }
                }
                else if (key.startsWith("IX_WF_NODE_"))
                {
                    String nodeName = key.substring("IX_WF_NODE_".length());
                    if (entry.getValue().length > 0)
                    {
                        String newUserName = entry.getValue()[0];
                        if ((newUserName != null) && (newUserName.length() > 0) && nodeMap.containsKey(nodeName))
                        {
                            // Get workflow node and check for modifications
                            WFNode targetNode = nodeMap.get(nodeName);

                            if (!targetNode.getUserName().equalsIgnoreCase(newUserName))
                            {
                                UserInfo uinfo = null;
                                try
                                {
                                    uinfo =
                                          ixConn
                                                  .ix()
                                                  .checkoutUser(newUserName, CheckoutUsersC.BY_IDS, LockC.NO);
                                }
                                catch (RemoteException ex)
                                {
                                    if (newUserName != "null")
                                    {
                                        throw ex;
                                    }
                                }
                                targetNode.setUserId(uinfo.getId());
                                targetNode.setUserName(newUserName);
                                targetNode.setType(2);
                                targetNode.setFormSpec("[swx_invoice(basic)]");
                                targetNode.setIconId("(E10E1000-E100-E100-E100-E10E10E10EE2)");
                                wfDiagChanged = true;
                            }
                        }
                    }
                }
            }

            if (hasMemo)
            {
                sordChanged = true;
                sord.setDesc(p.getMemo());
            }

            if (hasShortName)
            {
                sordChanged = true;
                sord.setName(p.getShortName());
            }

            if (sordChanged)
            {
                sord.setObjKeys(al.toArray(new ObjKey[0]));
                sordId = ixConn.ix().checkinSord(sord, sordz, LockC.YES);
                r.getResultCode().add(SetObjectInfoResultCode.SordChanged);
                sord = null;
            }
            r.setSordId(sordId);

            if (p.getAclItems() != null)
            {
                IXConnection ixConnACL = activator.getIxConnectAdmin();
                try
                {
                    //Check for version 12
                    int majorVersion = ixConn.getMajorVersion();

                    int LUR_DELETE = 0x04;
                    int LUR_WRITE = 0x02;
                    int LUR_READ = 0x01;
                    int LUR_EXEC = 0x08;
                    int LUR_PERMISSION = 0x20;
                    int LUR_LIST = 0x10;

                    int LUR_ALL = LUR_DELETE | LUR_WRITE | LUR_READ | LUR_EXEC | LUR_LIST | LUR_PERMISSION;

                    if (majorVersion >= 12)
                    {
                        LUR_ALL = LUR_ALL | LUR_PERMISSION;
                    }

                    boolean myUserFound = false;

                    // Member set for reading and writing the ACL
                    sordz = new SordZ(1099511627776L);
                    sord = ixConnACL.ix().checkoutSord(sordId.toString(), sordz, LockC.IF_FREE);
                    ArrayList<AclItem> aclItems = new ArrayList<AclItem>();

                    for (SimpleAclItem aclItem : p.getAclItems())
                    {
                        UserInfo uinfo =
                                       activator
                                                .getIxConnectAdmin()
                                                .ix()
                                                .checkoutUser(aclItem.getUserName(), CheckoutUsersC.BY_IDS_RAW,
                                                        LockC.NO);

                        if (uinfo.getId() == ixConn.getUserId())
                        {
                            myUserFound = true;
                        }

                        AclItem eloAclItem = new AclItem();
                        eloAclItem.setName(aclItem.getUserName());
                        eloAclItem.setType(uinfo.getType() == 1 ? 1 : 0);
                        eloAclItem.setId(uinfo.getId());

                        if (aclItem.getRights() == null)
                        {
                            aclItem.setRights("RWDELP");
                        }

                        int access = 0;
                        for (char c : aclItem.getRights().toCharArray())
                        {
                            if (c == 'R')
                            {
                                access = access | LUR_READ;
                            }
                            if (c == 'W')
                            {
                                access = access | LUR_WRITE;
                            }
                            if (c == 'L')
                            {
                                access = access | LUR_LIST;
                            }
                            if (c == 'D')
                            {
                                access = access | LUR_DELETE;
                            }
                            if (c == 'E')
                            {
                                access = access | LUR_EXEC;
                            }
                            if (c == 'P')
                            {
                                access = access | LUR_PERMISSION;
                            }
                        }

                        eloAclItem.setAccess(access);
                        aclItems.add(eloAclItem);
                    }

                    if (!myUserFound)
                    {
                        // The connected user always gets full access to the object
                        AclItem eloAclItem = new AclItem();
                        eloAclItem.setName(ixConn.getUserName());
                        eloAclItem.setType(1); // Set as user!
                        eloAclItem.setId(ixConn.getUserId());
                        eloAclItem.setAccess(LUR_ALL);
                        aclItems.add(eloAclItem);
                    }
                    sord.setAclItems(aclItems.toArray(new AclItem[0]));
                    ixConnACL.ix().checkinSord(sord, sordz, LockC.YES);
                    sord = null;
                }
                catch (Exception ex)
                {
                    if (log.isErrorEnabled())
                    {
                        log.error("Error setting ACL items: ", ex);
                    }
                }
                finally
                {
                    if (sord != null)
                    {
                        ixConnACL.ix().checkinSord(sord, SordC.mbOnlyUnlock, LockC.YES);
                    }
                }
            }

            if (wfDiagChanged)
            {
                activator.getIxConnectAdmin().ix().checkinWorkFlow(wfDiag, WFDiagramC.mbAll, LockC.YES);
                r.getResultCode().add(SetObjectInfoResultCode.WorkflowChanged);
                wfDiag = null;

            }

            if (p.getMapBlobs().size() > 0 || p.getMapValues().size() > 0)
            {
                int objId = 0;
                String mapId;
                if (p.getMapDomain().equalsIgnoreCase("wfactive"))
                {
                    mapId = Integer.toString(wfDiag.getId());
                }
                else
                {
                    // The sord may already be checked in here, so use its stored id
                    mapId = Integer.toString(sordId);
                    objId = sordId;
                }
                ArrayList<KeyValue> kvalues = new ArrayList<>();

                for (Map.Entry<String, String> entry : p.getMapBlobs().entrySet())
                {
                    MapValue mv = new MapValue();
                    mv.setKey(entry.getKey());
                    FileData fileData = new FileData();
                    fileData.setContentType("text/plain");
                    fileData.setData(entry.getValue().getBytes(StandardCharsets.UTF_8));
                    mv.setBlobValue(fileData);
                    kvalues.add(mv);
                }
                ixConn.ix().checkinMap(p.getMapDomain(), mapId, objId, kvalues.toArray(new KeyValue[0]), LockC.NO);
            }

            if (sordChanged == false && wfDiagChanged == false)
            {
                r.getResultCode().add(SetObjectInfoResultCode.NoChange);
            }

        }
        catch (Exception ex)
        {
            r.getResultCode().add(SetObjectInfoResultCode.Error);
            String msg = ex.getMessage();
            r.setExceptionMessage(msg);
        }
        finally
        {
            if (sord != null)
            {
                ixConn.ix().checkinSord(sord, SordC.mbOnlyUnlock, LockC.YES);
            }
            if (wfDiag != null)
            {
                activator.getIxConnectAdmin().ix().checkinWorkFlow(wfDiag, WFDiagramC.mbOnlyLock, LockC.YES);
            }
        }
        return r.toJson();
    }

    public Any RF_SWXTools_OSGI_getFunctions(IXServerEventsContext ec, Any args)
            throws
            RemoteException
    {

        ArrayList<String> methods = new ArrayList<String>();
        for (Method mtd : this.getClass().getMethods())
        {
            if (mtd.getName().startsWith("RF_SWXTools_OSGI"))
            {
                methods.add(mtd.getName());
            }
        }
        return AnyToObject.fromObject(methods.toArray(new String[0]));
    }

    public Any RF_SWXTools_OSGI_testFunction(IXServerEventsContext ec, Any args)
            throws
            RemoteException
    {
        Any ret = AnyToObject.fromObject("TEST");
        return ret;
    }

    public Any RF_SWXTools_OSGI_terminateWorkflow(IXServerEventsContext ec, Any args)
            throws
            RemoteException
    {
        Object[] obj = (Object[]) AnyToObject.toObject(args);
        String workflowId = obj[0].toString();
        String ret = "";
        try
        {
            LockZ lockz = LockC.FORCE;
            int finishedId = activator.getIxConnectAdmin().ix().terminateWorkFlow(workflowId, lockz);
            if (log.isInfoEnabled())
            {
                log.info("Terminated workflow id " + workflowId + " with new id " +
                         finishedId);
            }
        }
        catch (Exception ex)
        {
            if (log.isErrorEnabled())
            {
                log.error("Cannot terminate workflow " + workflowId + ": ", ex);
            }
            ret = ex.toString();
        }
        return AnyToObject.fromObject(ret);
    }

    public String RF_SWXTools_OSGI_getGroupMembers_String(IXServerEventsContext ec, String args)
            throws
            RemoteException
    {
        String ret = null;
        activator.getIxConnectAdmin();
        return ret;
    }

    public Any RF_SWXTools_OSGI_isUserInADGroup(IXServerEventsContext ec, Any args)
            throws
            RemoteException
    {
        Object[] oargs = (Object[]) AnyToObject.toObject(args);
        String userName = (String) oargs[0];
        String groupName = (String) oargs[1];
        String domainName = null;
        boolean recursive = true;

        if (oargs.length > 2)
        {
            domainName = (String) oargs[2];
        }

        if (oargs.length > 3)
        {
            recursive = oargs[3].toString().equalsIgnoreCase("1");
        }

        IsUserInADGroupParameters param = new IsUserInADGroupParameters();
        param.setDomainName(domainName);
        param.setGroupName(groupName);
        param.setUserName(userName);
        param.setRecursive(recursive);
        IsUserInADGroupResult res = RF_SWXTools_OSGI_isUserInADGroup_Internal(ec, param);

        return AnyToObject.fromObject(res.isResult());
    }

    public IsUserInADGroupResult RF_SWXTools_OSGI_isUserInADGroup_Internal(IXServerEventsContext ec,
                                                                           IsUserInADGroupParameters param)
            throws
            RemoteException
    {

        IsUserInADGroupResult ret = new IsUserInADGroupResult();
        LDAPConfigResult ldapConfigRes = LDAPConfigTools.getLdapConfig(webAppConfigDir, activator);
        if (ldapConfigRes == null)
        {
            throw new RemoteException("No LDAP configuration file found");
        }
        LdapConfig ldapConfig = ldapConfigRes.getLdapConfig();
        try
        {
            Domain d = null;
            if ((param.getDomainName() != null) && (param.getDomainName().length() > 0))
            {
                for (Domain dx : ldapConfig.getDomains())
                {
                    if ((dx.getDomainPrefix().equalsIgnoreCase(param.getDomainName())) || (dx.getName().equalsIgnoreCase(param.getDomainName())))
                    {
                        d = dx;
                        break;
                    }
                }
                if (d == null)
                {
                    throw new RemoteException("Unknown domain " + param.getDomainName());
                }
            }
            else
            {
                d = (Domain) ldapConfig.getDomains().get(0);
            }

            String ldapPassword = d.getDefaultUserPasswordEncr();
            if (DesEncryption.isEncrypted(ldapPassword))
            {
                try
                {
                    DesEncryption des = new DesEncryption();
                    ldapPassword = des.decrypt(ldapPassword);
                }
                catch (Exception ex)
                {
                    // Keep the stored value if it cannot be decrypted
                }
            }

            if (Tools.isEmptyString(d.getDefaultUserName()) && log.isWarnEnabled()) log.warn("No LDAP user name has been provided.");
            if (Tools.isEmptyString(ldapPassword) && log.isWarnEnabled()) log.warn("No LDAP password has been provided.");

            ADSIConnection conn =
                                new ADSIConnection(((Server) d.getServers().get(0)).getLdapUrl(),
                                        d.getDefaultUserName(), ldapPassword);
            if (log.isInfoEnabled())
            {
                log.info(new StringBuilder("Connected to ADSI using User ").append(d.getDefaultUserName())
                        .append(". Checking for group members of group ")
                        .append(param.getGroupName()).append(" , ").append(param.isRecursive()).toString());
            }
            ADSIUserInfo[] users = conn.getGroupMembers(param.getGroupName(), param.isRecursive());
            for (int i = 0; i < users.length; i++)
            {
                ADSIUserInfo user = users[i];
                if (log.isInfoEnabled())
                {
                    log.info("Found member User: " + user.getCommonName());
                }

                if (user.getCommonName().equalsIgnoreCase(param.getUserName()) ||
                    user.getSAMAccountName().equalsIgnoreCase(param.getUserName()))
                {
                    ret.setResult(true);
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            if (log.isErrorEnabled())
            {
                log.error("Error connecting to ADSI: " + ex.getMessage(), ex);
            }
        }
        return ret;
    }
}
