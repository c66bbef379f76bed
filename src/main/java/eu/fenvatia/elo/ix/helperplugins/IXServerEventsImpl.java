package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;
import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.Document;
import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindInfoAsInternalSQL;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.LockC;
import de.elo.ix.client.LockZ;
import de.elo.ix.client.LoginScriptOptions;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFNode;
import de.elo.ix.client.plugin.IXServerEventsBase;
import de.elo.ix.client.plugin.InitializePlugin;
import de.elo.ix.client.plugin.PluginActivator;

import eu.fenvatia.elo.ix.helperplugins.cache.FileCache;
import eu.fenvatia.elo.ix.helperplugins.config.SWXPluginsConfig;
import eu.fenvatia.elo.ix.helperplugins.config.StagesConfig;
import eu.fenvatia.elo.ix.helperplugins.utils.SordUtils;
import eu.fenvatia.net.adsi.ADSIGroupMembership;
import eu.fenvatia.net.adsi.ADSIUserInfo;
import eu.fenvatia.parsers.ExpressionDictionary;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IXServerEventsImpl extends IXServerEventsBase implements InitializePlugin
{
  private static Logger log = LoggerFactory.getLogger(IXServerEventsImpl.class);

  //region Members
  private LockManager lockManager = null;

  private Properties userDirectoryProperties = new Properties();

  private String webAppConfigDir;
  private SWXPluginsConfig pluginsConfig;
  private StagesConfig stagesConfig;

  private DBEngine dbEngine = DBEngine.Unknown;

  private FileCache fileCache = new FileCache();
  //endregion

  //region Constructor
  public IXServerEventsImpl(PluginActivator activator)
  {
    super(activator);

    this.lockManager = new LockManager();
  }
  //endregion

  //region Overrides
  public void onReadSord1(IXServerEventsContext ec, Sord sord, SordZ sordZ, Document doc, LockZ lockZ) throws RemoteException {
    sord.getMaskName();
  }


  @Override
  public void onAfterLogin(IXServerEventsContext ec, String userName, LoginScriptOptions options) throws RemoteException {
    pluginsConfig.isEnableAuditLog();
  }

  public void onAfterCheckinDocEnd_(IXServerEventsContext ec, Sord sord, Sord sordDB, Sord parentSord, Document document, SordZ sordZ, LockZ lockZ) throws RemoteException
  {
    if(log.isInfoEnabled()) {
      log.info("After checkin doc end");
    }
  }

  @Override
  public void onAfterCheckinSord(IXServerEventsContext ec, Sord sord, Sord sordDB, Sord parentSord,  SordZ sordZ, LockZ lockZ) throws RemoteException {

    if(log.isDebugEnabled()) {
      log.debug("onAfterCheckinSord(guid :=  " + sord.getGuid() + ") entering");
    }

    boolean isNewRecord = sordDB == null;

    WorkflowStartEntry entry = pluginsConfig.getWorkflowStartEntry(sord.getMaskName());

    // if the before/after checkin-state matches the configured event we continue
    if ((entry != null) &&
        (!(entry.isOnlyNewEntries() && !isNewRecord)) ) {

      // ************************************
      // *** ELO-Expression-Dictionary vorbereiten
      // ************************************

      ExpressionDictionary dic = SordUtils.getExpressionDic(sord);

      // ************************************
      // *** Bedingung prüfen
      // ************************************

      Boolean isCondMet = entry.isConditionMet(dic);

      if(isCondMet == null) { // if null then an expression error happened
        if(log.isWarnEnabled()) {
          log.warn("Condition expression error. Not starting any workflow");
        }

        return;
      }

      if(isCondMet) {
        // ************************************
        // *** Template und Instance Namen ermitteln
        // ************************************

        String wfTemplate = entry.compileTemplateName(dic);
        String wfInstName = entry.compileInstanceName(dic);

        boolean expError = false;
        if(TextUtils.isBlank(wfTemplate)) {
          if(log.isWarnEnabled()) {
            log.warn("WF-Template-Name expression error");
          }

          expError = true;
        }

        if(TextUtils.isBlank(wfInstName)) {
          if(log.isWarnEnabled()) {
            log.warn("WF-Instance-Name expression error");
          }

          expError = true;
        }

        if(!expError) {

          if(log.isInfoEnabled()) {
            log.info("Condition met. Starting workflow " + wfTemplate + " / " + wfInstName);
          }

          // ************************************
          // *** Workflow starten
          // ************************************

          IXConnection ixConnection = activator.getIxConnect(ec);

          try {
            int workflowId = ixConnection.ix().startWorkFlow(wfTemplate, wfInstName, sord.getGuid());

            if(log.isInfoEnabled()) {
              log.info("New workflow started with id " + workflowId);
            }

          } catch (Exception ex) {
            // on error code ELOIX:2001 retry with the admin connection

            String msg = ex.getMessage();

            if(msg.contains("ELOIX:2001")) {

              ixConnection = activator.getIxConnectAdmin();

              try {
                int workflowId = ixConnection.ix().startWorkFlow(wfTemplate, wfInstName, sord.getGuid());
                if (log.isInfoEnabled()) {
                  log.info("New workflow started with id " + workflowId);
                }

              } catch (Exception ex1) {
                if(log.isErrorEnabled()) {
                  log.error("Error starting workflow for " + sord.getGuid() + ": ", ex);
                }
              }
            } else {
              if (log.isErrorEnabled()) {
                log.error("Error starting workflow for " + sord.getGuid() + ": ", ex);
              }

            }
          }

        } else {
          if(log.isWarnEnabled()) {
            log.warn("Expression errors detected. Not starting any workflow");
          }
          return;
        }
      }
    }
  }


  @Override
  public void onBeforeStartWorkFlow(IXServerEventsContext ec, WFDiagram workflow, Sord sord, SordZ sordZ) throws RemoteException
  {
    if(log.isInfoEnabled()) {
      log.info("Before starting workflow " + workflow.getName());
    }

    if(workflow.getTemplateId() == -2) { // if workflow is ad hoc
      if(pluginsConfig.isEnableWorkflowEvents()) {
        // add workflow comment to feed for activities of ad hoc workflow

        if(log.isInfoEnabled()) {
          log.info("Setting workflow comment to feed for ad hoc workflow " + workflow.getName());
        }

        // add plugin for each node of type 2 of the workflow
        for(WFNode wfNode : workflow.getNodes()) {
          if(wfNode.getType() == 2) {
            wfNode.setOnExit("eu.fenvatia.elo.ix.helperplugins/workflowCommentToFeedPlugin");
          }
        }
      } else {
        if(log.isInfoEnabled()) {
          log.info("Workflow events are disabled. No workflow comment to feed enabled for ad hoc workflow.");
        }
      }
    }
  }


  @Override
  public void onBeforeFindSordsInternalSQL(IXServerEventsContext ec, FindInfo fi, SordZ sordZ, FindInfoAsInternalSQL findSql) throws RemoteException {
    EmptyStringSqlRefactor.processSql(findSql);
  }

  @Override
  public void onBeforeRefSord(IXServerEventsContext ec, Sord parentSordOld, Sord parentSordNew, Sord sord, int manSortIndex) throws RemoteException
  {
  }

  @Override
  public void onBeforeLogin(IXServerEventsContext ec, String userName, LoginScriptOptions options) throws RemoteException {

    if (!pluginsConfig.isEnableLoginEvent()) {
      return;
    }

    if(log.isInfoEnabled()) {
      log.info("onBeforeLogin event is being handled for client type " + options.getClientName());
    }

    final String GRP_PREFIX = "GRP_ELO_Login_";

    MFAUserDirectory mfaDir = ((Activator)activator).getUserDirectory();

    HttpServletRequestWrapper request = RequestResponseHelper.getRequest();
    HttpServletResponseWrapper response = RequestResponseHelper.getResponse();

    if(log.isDebugEnabled()) {
      log.debug("Response: " + response);
      log.debug("Request: " + request);
    }


    final String GRP_WEBCLIENT   = GRP_PREFIX + "WebClient";
    final String GRP_MOBILECLIENT   = GRP_PREFIX + "MobileClient";
    final String GRP_FULLCLIENT  = GRP_PREFIX + "FullClient";
    final String GRP_PARTNERAPP  = GRP_PREFIX + "PartnerApp";
    final String GRP_MAINTAIN    = GRP_PREFIX + "MaintainModeAllowed";

    final String MAINTAIN_FOLDER_ID = "OKEY:ELOINDEX=SWXMaintainMode";

    ArrayList<String> groupsOfUser = new ArrayList<String>();
    UserInfo user = null;

    try {
      boolean gotGroups = false;

      if(mfaDir.isEnabled()) {
        if(log.isInfoEnabled()) {
          log.info("Trying to get groups from ADSI for user " + userName);
        }
        // MFA Directory is being used. Get groups from ADSI
        try {
          ADSIUserInfo userInfo = mfaDir.getADSIUserInfo(userName);

          if (userInfo != null) {
            for (ADSIGroupMembership ms : userInfo.getGroups()) {
              groupsOfUser.add(ms.getCommonName());
            }

            gotGroups = true;
          } else {
            if(log.isWarnEnabled()) {
              log.warn("Cannot get user info for user " + userName);
            }
          }

        } catch (Exception ex) {
            if(log.isWarnEnabled()) {
              log.warn("Cannot get user info for user " + userName + ": " + ex.getMessage());
            }
        }
      }

      if(!gotGroups) {
        UserInfo[] groupList = activator.getIxConnectAdmin().ix().checkoutUsers(new String[]{userName}, CheckoutUsersC.GROUPS_OF_MEMBER, LockC.NO);

        for (UserInfo gi : groupList) {
          groupsOfUser.add(gi.getName());
        }
      }

      // Now get user information
      user = activator.getIxConnectAdmin().ix().checkoutUsers(new String[]{userName}, CheckoutUsersC.BY_IDS, LockC.NO)[0];

    } catch(Exception ex) {
      if(log.isInfoEnabled()) {
        log.info("User " + userName + " does not exist. Avoid further handling");
      }
      return;
    }

    boolean isWebClientGroupMember = false;
    boolean isFullClientGroupMember = false;
    boolean isMobileClientGroupMember = false;
    boolean isPartnerAppGroupMember = false;
    boolean isMaintainGroupMember = false;
    boolean isMaintainMode = false;

    // flag bit 1 marks an administrator
    boolean isAdmin = ((user.getFlags() & 1) == 1);

    ArrayList<String> groups = new ArrayList<String>();

    // Get maintain-mode information
    try {
      Sord sord = activator.getIxConnectAdmin().ix().checkoutSord(MAINTAIN_FOLDER_ID, SordC.mbLean, LockC.NO);
      if(sord.getKind() == 1) {
        isMaintainMode = true;
        if(log.isInfoEnabled()) {
          log.info("Maintain mode is active");
        }
      }

    } catch (Exception ex) {
        if(log.isInfoEnabled()) {
          log.info("No maintain mode sord found with id " + MAINTAIN_FOLDER_ID);
        }
    }

    for (int i = 0; i < groupsOfUser.size(); i++) {
      String groupName = groupsOfUser.get(i);

      if(groupName.equalsIgnoreCase(GRP_WEBCLIENT)) {
        isWebClientGroupMember = true;
        groups.add(groupName);
      } else {
        if (groupName.equalsIgnoreCase(GRP_FULLCLIENT)) {
          isFullClientGroupMember = true;
          groups.add(groupName);
        } else {
          if (groupName.equalsIgnoreCase(GRP_MOBILECLIENT)) {
            isMobileClientGroupMember = true;
            groups.add(groupName);
          } else {
            if (groupName.equalsIgnoreCase(GRP_PARTNERAPP)) {
              isPartnerAppGroupMember = true;
              groups.add(groupName);
            } else {
              if (groupName.equalsIgnoreCase(GRP_MAINTAIN)) {
                isMaintainGroupMember = true;
                groups.add(groupName);
              }
            }
          }
        }
      }
    }

    if(isWebClientGroupMember || isFullClientGroupMember || isMobileClientGroupMember || isPartnerAppGroupMember) {  // if user is a member of a Client group

      boolean isClientOk = false;

      String clientName = options.getClientName();

      if(isWebClientGroupMember && "WebClient".equals(clientName)) {
        isClientOk = true;
      }

      if(isFullClientGroupMember && "FullClient".equals(clientName)) {
        isClientOk = true;
      }

      if(isMobileClientGroupMember && "Mobilclient".equals(clientName)) {
        isClientOk = true;
      }

      if(isPartnerAppGroupMember && "PartnerApp".equals(clientName)) {
        isClientOk = true;
      }

      if (!isClientOk) {
        if(log.isWarnEnabled()) {
          log.warn("User is not allowed to login with client " + clientName);
          log.warn("Allowed groups: " + String.join(", ", groups.toArray(new String[]{})));
        }

        activator.getScriptObjectFactoryAdmin().throwException(5023, "Anmeldung mit folgendem Client nicht erlaubt: " + clientName);
      }
    }

    if(isMaintainMode &&                        // if maintain mode is active
        !(isMaintainGroupMember || isAdmin)) {   // and the user is not a member or admin then block the login

      activator.getScriptObjectFactoryAdmin().throwException(5023, "Wartungsmodus ist aktiv. Probieren Sie es später wieder.");
    }
  }

  //endregion

  //region User-Methods
  /**
   * Aquire a lock for a given string.
   *
   * @param ec The IXServerEvents-Context
   * @param args Always 2 args. First the lock key, then the user name
   *
   * @return The lock-ID
   * @throws RemoteException
   */
  public Any RF_SWXTools_OSGI_acquireLock(IXServerEventsContext ec, Any args) throws RemoteException {
    Object[] obj = (Object[]) AnyToObject.toObject(args);

    String key = (String)obj[0];
    String userName = (String) obj[1];

    Lock lock = null;

    try {
      lock = lockManager.acquireLock(key, userName);
    } catch (LockException e) {
      throw new RemoteException(e.getMessage());
    }

    return AnyToObject.fromObject(lock.getId().toString());
  }


  /**
   * Copy the Parent ACL to the sord.
   *
   * @param ec The IXServerEvents-Context
   * @param args The ID of the sord to change the acl for
   *
   * @return The string OK
   * @throws RemoteException
   */
  public Any RF_SWXTools_OSGI_copyParentACL(IXServerEventsContext ec, Any args) throws RemoteException {
    Object tmp = AnyToObject.toObject(args);
    String objectId = tmp instanceof Object[] ? ((Object[]) tmp)[0].toString() : tmp.toString();

    SordZ sordZ = new SordZ(134217733L);

    String ret = "OK";

    try {

      // Get Sord which is to be updated

      Sord sord = activator.getIxConnectAdmin().ix().checkoutSord(objectId, sordZ, LockC.NO);

      // Get ParentSord

      Sord parentSord = activator.getIxConnectAdmin().ix().checkoutSord(sord.getParentId() + "", sordZ, LockC.NO);

      // set Parent ACL
      sord.setAcl(parentSord.getAcl());

      // check-in sord with new acl
      activator.getIxConnectAdmin().ix().checkinSord(sord, sordZ, LockC.NO);

      if (log.isInfoEnabled()) {
        log.info("Set ACL to sord " + objectId + " from parent sord");
      }
    } catch(Exception ex) {
      if(log.isErrorEnabled()) {
        log.error("Error setting ACL to sord " + objectId + ": ", ex);
      }

      throw new RemoteException("Error setting ACL: ", ex);
    }


    return AnyToObject.fromObject(ret);
  }


  public Any RF_SWXTools_OSGI_countSords(IXServerEventsContext ec, Any args) throws RemoteException {
    Any ret = RF_SWXTools_OSGI_findSords(ec, args);

    Integer res = 0;

    if(ret != null && ret.getAnyArray() != null) {
      res = ret.getAnyArray().length;
    }

    return AnyToObject.fromObject(res);
  }


  /**
   * Execute custom-provided SQL-Statements
   *
   * @param ec The IXServerEvents-Context
   * @param args The DB resource name followed by one or more SQL statements
   */
  public Any RF_SWXTools_OSGI_executeSQL(IXServerEventsContext ec, Any args) throws RemoteException {
    try {
      boolean onlySelects = true;

      Object[] oargs = (Object[]) AnyToObject.toObject(args);

      String dbResName = (String) oargs[0];

      if(oargs.length < 2) {
        throw new RemoteException("You must at least provide two parameters (dbResName, sql)");
      }

      for (int i = 1; i < oargs.length; i++) {
        if (!oargs[i].toString().toUpperCase().startsWith("SELECT")) {
          onlySelects = false;
          break;
        }
      }

      try(DBHelper dbHelper = new DBHelper(ec, null, activator, getDBEngine())) {
        return AnyToObject.fromObject(dbHelper.executeSqlInternal(dbResName, onlySelects, oargs, 1));
      }
    } catch (Throwable ex) {
      throw rethrow$(ex);
    }
  }


  /**
   * Find sords by mask name and index values.
   *
   * @param ec The IXServerEvents-Context
   * @param args Is a String-Array with the MaskName, Keys-Names, Values and optionally the maximum result count
   * @return The GUIDs of the found sords
   * @throws RemoteException
   */
  public Any RF_SWXTools_OSGI_findSords(IXServerEventsContext ec, Any args) throws RemoteException {
    Object[] obj = (Object[]) AnyToObject.toObject(args);

    Object[] keys = null;
    Object[] vals = null;
    String maskName = null;
    Integer max = 100;

    ArrayList<String> ret = new ArrayList<>();

    if (obj.length > 0) maskName = obj[0].toString(); // Arg0
    if (obj.length > 2) {
      keys = (Object[]) obj[1]; // Arg1
      vals = (Object[]) obj[2]; // Arg2

      if (keys.length != vals.length) {
        throw new RemoteException("Keys.length <> Vals.length");
      }
    }
    if (obj.length > 3 && obj[3] != null) {
      if (obj[3] instanceof Integer) max = (Integer) obj[3];
      else if (obj[3] instanceof Long) max = ((Long) obj[3]).intValue();
      else max = Integer.parseInt(obj[3].toString()); // Arg3
    }

    if (maskName == null) {
      throw new RemoteException("MaskName is empty");
    }

    FindInfo fi = new FindInfo();
    FindByIndex fbi = new FindByIndex();
    fi.setFindByIndex(fbi);

    fbi.setMaskId(maskName);

    if(keys != null && keys.length > 0) {
      ObjKey[] objKeys = new ObjKey[keys.length];

      for (int i = 0; i < keys.length; i++) {
        ObjKey objKey = new ObjKey();
        objKey.setName(keys[i].toString());
        objKey.setData(new String[]{vals[i].toString()});

        objKeys[i] = objKey;
      }

      fbi.setObjKeys(objKeys);
    }

    FindResult fr = null;

    try {
      fr = activator.getIxConnect(ec).ix().findFirstSords(fi, max, SordC.mbOnlyGuid);

      if (fr.getIds() != null && fr.getIds().length > 0) {
        ret.addAll(Arrays.asList(fr.getIds()));
      } else if (fr.getSords() != null && fr.getSords().length > 0) {
        for (Sord sord : fr.getSords()) {
          ret.add(sord.getGuid());
        }
      }
    } finally {
      if (fr != null) {
        activator.getIxConnect(ec).ix().findClose(fr.getSearchId());
      }
    }

    return AnyToObject.fromObject(ret.toArray(new String[]{}));
  }


}
