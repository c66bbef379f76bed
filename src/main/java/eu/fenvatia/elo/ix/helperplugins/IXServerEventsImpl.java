/*
 * Serves as an Indexserver plugin that reacts to server events and exposes many remote functions
 * whose names start with RF_. Event handlers run inside Indexserver operations: login checks
 * client groups and maintenance mode, checkin may start a configured workflow, and ad hoc
 * workflows get an exit script on their person nodes. SQL finds and reference moves are handed to
 * helper classes. The remote functions unwrap Any or JSON arguments and act through the caller's
 * connection from activator.getIxConnect(ec) or through the admin connection. They answer with Any
 * values or JSON result objects. initialize must run before the config-dependent handlers, because
 * it loads the settings that most methods read.
 */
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
import eu.fenvatia.elo.ix.helperplugins.autosetrights.AutoSetRightsEventImpl;
import eu.fenvatia.elo.ix.helperplugins.autosetrights.AutoSetRightsSettings;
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
import de.elo.ix.client.ArcPath;
import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.DocMaskZ;
import de.elo.ix.client.ForwardWorkflowNodeInfo;
import de.elo.ix.client.KeywordsDynamicInfo;
import de.elo.ix.client.KeywordsDynamicResult;
import de.elo.ix.client.Note;
import de.elo.ix.client.NoteC;
import de.elo.ix.client.WFDelegateNodeInfo;
import de.elo.ix.client.WFDiagramC;
import de.elo.ix.client.WFDiagramZ;
import de.elo.ix.client.WFEditNode;
import de.elo.ix.client.WFTypeC;
import de.elo.ix.jscript.DBConnection;
import eu.fenvatia.elo.ix.helperplugins.structures.ForwardWorkflowParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.GetDynamicKeywordsParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.GetDynamicKeywordsResult;
import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import de.elo.ix.client.AclItem;
import de.elo.ix.client.FileData;
import de.elo.ix.client.MapData;
import de.elo.ix.client.MapValue;
import de.elo.ix.client.WFNodeAssoc;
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
import java.util.stream.Stream;
import eu.fenvatia.elo.ix.helperplugins.structures.ResponseCode;
import java.text.SimpleDateFormat;
import java.util.Date;
import de.elo.ix.client.KeyValue;
import de.elo.ix.client.ldap.Domain;
import de.elo.ix.client.ldap.LdapConfig;
import de.elo.ix.client.ldap.Server;
import de.elo.utils.sec.DesEncryption;
import eu.fenvatia.elo.ix.helperplugins.structures.IsUserInADGroupParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.IsUserInADGroupResult;
import eu.fenvatia.elo.ix.helperplugins.structures.SetObjectInfoParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.SetObjectInfoResult;
import eu.fenvatia.elo.ix.helperplugins.structures.SetObjectInfoResultCode;
import eu.fenvatia.elo.ix.helperplugins.utils.IdAndGuid;
import eu.fenvatia.net.adsi.ADSIConnection;
import java.lang.reflect.Method;
import de.elo.ix.client.FindByType;
import de.elo.ix.client.FindChildren;
import eu.fenvatia.elo.ix.helperplugins.operations.IXDataFunctions;
import eu.fenvatia.elo.ix.helperplugins.structures.AnonymizeUserParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.BuildRecordTypeParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleListResult;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleParameterMap;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleResult;
import eu.fenvatia.elo.ix.helperplugins.structures.TelemetryParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.TelemetryResult;
import eu.fenvatia.elo.ix.helperplugins.structures.powershellas.PowerShellASConfig;
import eu.fenvatia.elo.ix.helperplugins.utils.CollectionsUtils;
import java.io.File;
import java.io.FileInputStream;
import java.util.TreeMap;
import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.FindOptions;
import eu.fenvatia.elo.ix.helperplugins.clients.PowerShellASHostClient;
import eu.fenvatia.elo.ix.helperplugins.structures.DataViewDefinition;
import eu.fenvatia.elo.ix.helperplugins.structures.GetAggregatedValuesParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.GetAggregatedValuesResponse;
import eu.fenvatia.elo.ix.helperplugins.structures.GlobalSettingsCache;
import eu.fenvatia.elo.ix.helperplugins.structures.GlobalSettingsFile;
import eu.fenvatia.elo.ix.helperplugins.structures.powershellas.PowerShellASParameters;
import eu.fenvatia.elo.ix.helperplugins.utils.JsonUtils;
import de.elo.ix.client.BClient_Indexserver;
import de.elo.ix.client.CheckinUsersC;
import de.elo.ix.client.DeleteOptions;
import de.elo.ix.client.IXConnFactory;
import eu.fenvatia.elo.ix.helperplugins.structures.CloneTicketParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.CloneTicketResult;
import eu.fenvatia.elo.ix.helperplugins.structures.LockUserHistory;
import eu.fenvatia.elo.ix.helperplugins.structures.MakeExportBatchParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.PluginParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.UpdatePluginResult;
import eu.fenvatia.elo.ix.helperplugins.structures.UserNameOrId;
import eu.fenvatia.elo.ix.helperplugins.utils.UserUtils;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import de.elo.ix.client.StoreInfo;
import eu.fenvatia.elo.ix.helperplugins.cache.FileCacheEntry;
import eu.fenvatia.elo.ix.helperplugins.structures.CopyDocFilesParameters;
import eu.fenvatia.elo.ix.helperplugins.structures.FunctionalRole;
import eu.fenvatia.elo.ix.helperplugins.structures.FunctionalRoleFile;
import eu.fenvatia.elo.ix.helperplugins.structures.FunctionalRoleTestResult;
import eu.fenvatia.elo.ix.helperplugins.structures.SimpleMap;

/**
*
* Contains the server side implementation of remote methods.
*
*	
*				<plugin class = "eu.fenvatia.elo.ix.helperplugins.IXServerEventsImpl">
*				</plugin>

*/
public class IXServerEventsImpl extends IXServerEventsBase implements InitializePlugin
{
  private static Logger log = LoggerFactory.getLogger(IXServerEventsImpl.class);

  //region Members
  private LockManager lockManager = null;

  /**
   * Starts empty and is replaced in initialize by the contents of ud-config.xml when that file
   * loads. Only its "database" key is read: it names the user directory database in
   * getWorkflows_Internal and lockUser, and "eloam" is used when the key is absent.
   */
  private Properties userDirectoryProperties = new Properties();

  /**
   * Copy of the config folder passed to initialize; RF_SWXTools_OSGI_isUserInADGroup_Internal
   * hands it to LDAPConfigTools to find the LDAP configuration.
   */
  private String webAppConfigDir;
  /**
   * Loaded from plugins.json in initialize, or created with defaults and written out when the file
   * is missing. It stays null if the file exists but cannot be parsed. Every handler that reads a
   * switch or a table name relies on it being set.
   */
  private SWXPluginsConfig pluginsConfig;
  /**
   * Read from the config subfolder in initialize, falling back to StagesConfig.getDefaultConfig()
   * on any error, so the stage functions find a value once initialize has run.
   */
  private StagesConfig stagesConfig;

  /**
   * Starts as Unknown and is filled lazily by getDBEngine on first successful detection; every
   * DBHelper created here then gets the cached value.
   */
  private DBEngine dbEngine = DBEngine.Unknown;

  /**
   * In-memory store written by RF_SWXTools_OSGI_updateFileCacheEntry and read by
   * RF_SWXTools_OSGI_getFileCacheEntries and RF_SWXTools_OSGI_getFileCacheEntry.
   */
  private FileCache fileCache = new FileCache();

  /**
   * Set in initialize only when autoSetRights.json exists and its settings are enabled; otherwise
   * it stays null and onBeforeRefSord skips the hook.
   */
  private AutoSetRightsEventImpl autoSetRights;
  //endregion

  //region Constructor
  public IXServerEventsImpl(PluginActivator activator)
  {
    // The base class keeps the activator, which every method here uses to reach the caller's
    // connection, the admin connection and the database.
    super(activator);

    // The lock manager is started here so that acquireLock and releaseLock work from the first
    // remote call; shutdown is the matching stop.
    this.lockManager = new LockManager();
    this.lockManager.start();
  }

  /**
   * Stops the lock manager when the plugin stops
   */
  public void shutdown()
  {
    lockManager.shutdown();
  }
  //endregion

  //region Overrides
  public void onReadSord1(IXServerEventsContext ec, Sord sord, SordZ sordZ, Document doc, LockZ lockZ) throws RemoteException {
    sord.getMaskName();
  }


  @Override
  public void onAfterLogin(IXServerEventsContext ec, String userName, LoginScriptOptions options) throws RemoteException {
    // The audit entry records the user, the client name from the login options and the caller's IP
    // address taken from the current request.
    if (pluginsConfig.isEnableAuditLog()) {
      try {
        ((Activator)activator).getUserAuditLog().writeLogEntry(userName, options.getClientName(), RequestResponseHelper.getClientIpAddress());
      } catch (Exception ex) {
        // A failed audit write is only logged, so it never turns the login handling into an error.
        log.error("Cannot write audit log entry for user " + userName, ex);
      }
    }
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

    // A null database copy means the sord did not exist before this checkin, which is how new
    // records are told apart from updates.
    boolean isNewRecord = sordDB == null;

    // Entries are looked up by the sord's mask name; a null entry means no workflow start is
    // configured for that mask. An entry limited to new entries fires on the first checkin (sordDB
    // null) and is skipped on every later one.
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

      // A false condition ends the handler without logging; only true goes on to compile the
      // template and instance names.
      if(isCondMet) {
        // ************************************
        // *** Template und Instance Namen ermitteln
        // ************************************

        String wfTemplate = entry.compileTemplateName(dic);
        // Both names are compiled from the same dictionary as the condition, so they can use the
        // sord's index values. A blank result from either counts as an expression error.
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

        // Both blank checks run before this decision, so the log shows every blank name and not
        // just the first.
        if(!expError) {

          if(log.isInfoEnabled()) {
            log.info("Condition met. Starting workflow " + wfTemplate + " / " + wfInstName);
          }

          // ************************************
          // *** Workflow starten
          // ************************************

          IXConnection ixConnection = activator.getIxConnect(ec);

          try {
            // The workflow is started on the caller's connection first, so it runs with the
            // caller's rights, and is bound to the sord by its GUID.
            int workflowId = ixConnection.ix().startWorkFlow(wfTemplate, wfInstName, sord.getGuid());

            if(log.isInfoEnabled()) {
              log.info("New workflow started with id " + workflowId);
            }

          } catch (Exception ex) {
            // on error code ELOIX:2001 retry with the admin connection

            String msg = ex.getMessage();

            // Only this error code in the message leads to a retry. Any failure, after the retry
            // or not, is only logged, so the checkin itself still completes.
            if(msg.contains("ELOIX:2001")) {

              // The retry uses the admin connection with the same template, instance name and
              // GUID.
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
      // Only ad hoc workflows are changed, and only when workflow events are switched on in
      // plugins.json.
      if(pluginsConfig.isEnableWorkflowEvents()) {
        // add workflow comment to feed for activities of ad hoc workflow

        if(log.isInfoEnabled()) {
          log.info("Setting workflow comment to feed for ad hoc workflow " + workflow.getName());
        }

        // add plugin for each node of type 2 of the workflow
        for(WFNode wfNode : workflow.getNodes()) {
          // Each node of type 2 gets the feed plugin as its exit script, replacing any exit script
          // it had; nodes of other types are left alone. The nodes are changed on the diagram
          // object passed into this before-start event.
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
    // The internal SQL of every find passes through EmptyStringSqlRefactor.processSql. Its return
    // value is not used, so any change has to be made on findSql itself.
    EmptyStringSqlRefactor.processSql(findSql);
  }

  @Override
  public void onBeforeRefSord(IXServerEventsContext ec, Sord parentSordOld, Sord parentSordNew, Sord sord, int manSortIndex) throws RemoteException
  {
    if (autoSetRights != null) {
      autoSetRights.onBeforeRefSord(ec, parentSordOld, parentSordNew, sord, manSortIndex);
    }
  }

  @Override
  public void onBeforeLogin(IXServerEventsContext ec, String userName, LoginScriptOptions options) throws RemoteException {

    // Everything below is skipped unless the login event is enabled in plugins.json.
    if (!pluginsConfig.isEnableLoginEvent()) {
      return;
    }

    if(log.isInfoEnabled()) {
      log.info("onBeforeLogin event is being handled for client type " + options.getClientName());
    }

    // Group names are built from this prefix. A user who is in none of the client groups may log
    // in with any client, subject only to the maintenance check.
    final String GRP_PREFIX = "GRP_ELO_Login_";

    MFAUserDirectory mfaDir = ((Activator)activator).getUserDirectory();

    // The current HTTP request and response are fetched only to be logged at debug level; no
    // decision below uses them.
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

    // The maintenance switch is an object addressed by this index key. Maintenance counts as on
    // only while that object can be read and its kind is 1.
    final String MAINTAIN_FOLDER_ID = "OKEY:ELOINDEX=SWXMaintainMode";

    ArrayList<String> groupsOfUser = new ArrayList<String>();
    UserInfo user = null;

    try {
      boolean gotGroups = false;

      // The directory service is tried first when the MFA directory is enabled. Any failure there
      // leaves gotGroups false, so the Indexserver group list is used instead.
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
        // GROUPS_OF_MEMBER returns the groups the user belongs to. They are read with the admin
        // connection because the user is not logged in yet.
        UserInfo[] groupList = activator.getIxConnectAdmin().ix().checkoutUsers(new String[]{userName}, CheckoutUsersC.GROUPS_OF_MEMBER, LockC.NO);

        for (UserInfo gi : groupList) {
          groupsOfUser.add(gi.getName());
        }
      }

      // Now get user information
      user = activator.getIxConnectAdmin().ix().checkoutUsers(new String[]{userName}, CheckoutUsersC.BY_IDS, LockC.NO)[0];

    } catch(Exception ex) {
      // Any failure in the group or user lookup is taken as an unknown user, and the handler
      // returns without blocking the login.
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

    // groups collects only the recognised client and maintenance group names, for the warning
    // message below.
    ArrayList<String> groups = new ArrayList<String>();

    // Get maintain-mode information
    try {
      // A lean member set is enough because only the kind is read. A failed checkout, for example
      // when the object does not exist, leaves maintenance mode off.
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

    // Names are compared ignoring case, so a differently cased group name still matches, and each
    // name sets at most one flag.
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

    // Client groups act as an allow list: membership in any of them means the client name must
    // match one of the groups held. Example: a user in the WebClient group only who logs in with
    // FullClient is rejected; a user in both groups may use either client.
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

        // throwException raises error 5023 with the given text, which ends the login.
        activator.getScriptObjectFactoryAdmin().throwException(5023, "Anmeldung mit folgendem Client nicht erlaubt: " + clientName);
      }
    }

    // Administrators (flag bit 1) and members of the maintenance group still get in while
    // maintenance mode is on. Example: a non-admin in the WebClient group using WebClient passes
    // the client check above but is rejected here during maintenance.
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
    // args must decode to an Object array with at least two strings; a shorter array or other
    // types fail with a runtime exception before any lock is taken.
    Object[] obj = (Object[]) AnyToObject.toObject(args);

    String key = (String)obj[0];
    String userName = (String) obj[1];

    Lock lock = null;

    try {
      // A lock the manager refuses reaches the caller as a RemoteException carrying the lock
      // manager's message. On success only the lock id string is returned, and the caller must
      // pass it to releaseLock.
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
    Object arg = AnyToObject.toObject(args);
    // Accepts either a bare id or an array whose first element is the id, so single-value and list
    // calls both work.
    String objectId = arg instanceof Object[] ? ((Object[]) arg)[0].toString() : arg.toString();

    // The same member set is used for the sord, for its parent and for the checkin.
    SordZ sordZ = new SordZ(134217733L);

    String ret = "OK";

    try {

      // Get Sord which is to be updated

      Sord sord = activator.getIxConnect(ec).ix().checkoutSord(objectId, sordZ, LockC.NO);

      // Get ParentSord

      Sord parentSord = activator.getIxConnect(ec).ix().checkoutSord(sord.getParentId() + "", sordZ, LockC.NO);

      // set Parent ACL
      sord.setAcl(parentSord.getAcl());

      // check-in sord with new acl
      activator.getIxConnect(ec).ix().checkinSord(sord, sordZ, LockC.NO);

      if (log.isInfoEnabled()) {
        log.info("Set ACL to sord " + objectId + " from parent sord");
      }
    } catch(Exception ex) {
      if(log.isErrorEnabled()) {
        log.error("Error setting ACL to sord " + objectId + ": ", ex);
      }

      // Every failure, including a missing sord or parent or lacking rights on the caller's
      // connection, becomes a RemoteException. No lock is taken, so nothing needs releasing.
      throw new RemoteException("Error setting ACL: ", ex);
    }


    return AnyToObject.fromObject(ret);
  }


  public Any RF_SWXTools_OSGI_countSords(IXServerEventsContext ec, Any args) throws RemoteException {
    // Example: args ["Invoice"] become ["Invoice", [], [], Integer.MAX_VALUE], and ["Invoice",
    // keys, vals] keep keys and vals. A two-element call loses its second element, because keys
    // and vals are copied only when there are at least three elements.
    Object[] obj = (Object[]) AnyToObject.toObject(args);
    if (obj.length > 0 && (obj.length < 4 || obj[3] == null)) {
      // without a max argument count all matches, not the first 100 that findSords returns by default
      args = AnyToObject.fromObject(new Object[] {obj[0], obj.length > 2 ? obj[1] : new Object[0], obj.length > 2 ? obj[2] : new Object[0], Integer.MAX_VALUE});
    }
    // The count is the number of GUIDs the full find returns, so every match is fetched.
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
      // onlySelects stays true only when every statement after the resource name starts with
      // SELECT, ignoring case. A statement with a leading space or comment makes the whole batch
      // count as non-select.
      boolean onlySelects = true;

      Object[] oargs = (Object[]) AnyToObject.toObject(args);

      String dbResName = (String) oargs[0];

      // The admin check comes before the argument count check, so a non-admin always gets the
      // rights error.
      if (!isAdmin(ec)) {
        throw new RemoteException("Only an administrator may execute SQL statements");
      }

      if(oargs.length < 2) {
        throw new RemoteException("You must at least provide two parameters (dbResName, sql)");
      }

      for (int i = 1; i < oargs.length; i++) {
        if (!oargs[i].toString().toUpperCase().startsWith("SELECT")) {
          onlySelects = false;
          break;
        }
      }

      // Start index 1 tells executeSqlInternal to skip the resource name in oargs. The helper is
      // closed by try-with-resources even when a statement fails.
      try(DBHelper dbHelper = new DBHelper(ec, null, activator, getDBEngine())) {
        return AnyToObject.fromObject(dbHelper.executeSqlInternal(dbResName, onlySelects, oargs, 1));
      }
    } catch (Throwable ex) {
      // Catching Throwable also covers checked exceptions from closing the helper; they are
      // rethrown untouched.
      throw sneakyThrow(ex);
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
    // Positional arguments are the mask name, the key names, the values and an optional maximum.
    // Keys and values are read only when at least three arguments are given.
    Object[] obj = (Object[]) AnyToObject.toObject(args);

    Object[] keys = null;
    Object[] vals = null;
    String maskName = null;
    // Default page size when no maximum is passed; countSords overrides it with Integer.MAX_VALUE.
    Integer max = 100;

    ArrayList<String> ret = new ArrayList<>();

    if (obj.length > 0) maskName = obj[0].toString(); // Arg0
    if (obj.length > 2) {
      keys = (Object[]) obj[1]; // Arg1
      vals = (Object[]) obj[2]; // Arg2

      // Keys and values are paired by position, so their lengths must match. Example: keys [A, B]
      // with values [1] are rejected.
      if (keys.length != vals.length) {
        throw new RemoteException("Keys.length <> Vals.length");
      }
    }
    // The maximum may arrive as an Integer, a Long or text, depending on how the client encoded
    // it. Text that is not a number fails with NumberFormatException.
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

    // Each key becomes one ObjKey with a single value taken as text, so any wildcard in a value is
    // passed on to the index search unchanged.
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
      // Only one page of up to max results is fetched. With mbOnlyGuid the GUIDs may come back
      // either in getIds or in the sords, so both places are checked.
      fr = activator.getIxConnect(ec).ix().findFirstSords(fi, max, SordC.mbOnlyGuid);

      if (fr.getIds() != null && fr.getIds().length > 0) {
        ret.addAll(Arrays.asList(fr.getIds()));
      } else if (fr.getSords() != null && fr.getSords().length > 0) {
        for (Sord sord : fr.getSords()) {
          ret.add(sord.getGuid());
        }
      }
    } finally {
      // The search is closed even when reading the result fails, so its search id is not left
      // open.
      if (fr != null) {
        activator.getIxConnect(ec).ix().findClose(fr.getSearchId());
      }
    }

    return AnyToObject.fromObject(ret.toArray(new String[]{}));
  }



	public Any RF_SWXTools_OSGI_executeSearch(IXServerEventsContext ec, Any args) throws RemoteException {
		try {
			String jsonRequest = (String) AnyToObject.toObject(args);
			// The request is decoded from JSON into DBSearchRequest. The second executeSearch
			// argument is true here and false in the String findSords variant.
			DBSearchRequest request = DBSearchRequest.fromJson(jsonRequest);

			try (DBHelper dbHelper = new DBHelper(ec, null, activator, this.getDBEngine()); ) {
				Object[][] ret;
				// The DBResult is closed by try-with-resources. Its DirectResult rows are what the
				// caller gets, and any failure becomes a RemoteException with only the message.
				try (DBResult res = dbHelper.executeSearch(request, true)) {
					ret = res.DirectResult;			
				} catch (Exception e) {			
					throw new RemoteException(e.getMessage());
				}
				return AnyToObject.fromObject(ret);	
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * delegateWorkflow
	 * Arguments are encoded in JSON format string - see ForwardWorkflowParameters object
	 */
	public Any RF_SWXTools_OSGI_delegateWorkflow(IXServerEventsContext ec, Any args) throws RemoteException {
		// Delegate and forward both end in the same String method. Whether the node is delegated
		// depends only on delegateUsers in the JSON, not on which entry point was called.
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
	
	/**
	 * Returns a string instead of throwing: the comma-separated ids of the activated successors
	 * after a forward, "OK" after a delegation, or "ERRFORWARD: " plus the message on failure.
	 * Callers must check for that prefix.
	 */
	public String RF_SWXTools_OSGI_forwardWorkflow_String(IXServerEventsContext ec, String args) throws RemoteException {
		ForwardWorkflowParameters request = ForwardWorkflowParameters.fromJson(args);
		String ret = "OK";
		boolean isLocked = false;
		int flowId = -1;
		int nodeId = -1;
		IXConnection ixConn = null;
		if (log.isInfoEnabled())
			log.info("Starting RF_SWXTools_OSGI_forwardWorkflow_String for " + request.getWorkflowId() + ", " + request.getNodeId());
		try {
			ixConn = this.activator.getIxConnect(ec);
			nodeId = request.getNodeId();
			// A non-empty delegateUsers array switches from forwarding to delegating the node.
			boolean isDelegation = request.getDelegateUsers() != null && request.getDelegateUsers().length > 0;						
			// lean member set plus bit 0x20
			long bset = WFDiagramC.mbLean.getBset();
			bset|=0x20;
			WFDiagram wfDiag = ixConn.ix().checkoutWorkFlow(request.getWorkflowId(),
					WFTypeC.ACTIVE, new WFDiagramZ(bset), LockC.NO);
			// When the node is held by another user, the caller takes it first, because the
			// forward and delegate calls below run on the caller's connection.
			for (WFNode wfNode : wfDiag.getNodes()) {
				if (wfNode.getId() == nodeId) {
					if (wfNode.getUserId() != ixConn.getUserId()) {
						if (log.isInfoEnabled())
							log.info("Taking workflow node " + nodeId + ", " + wfDiag.getId());	
						ixConn.ix().takeWorkFlowNode(wfDiag.getId(), nodeId, Integer.toString(ixConn.getUserId()), 0, LockC.NO);
					}
					break;
				}
			}
			flowId = wfDiag.getId();	
			if (!isDelegation) {
				List<Integer> succNodeIds = new ArrayList<Integer>();
				List<String> succNodeIdStrs = new ArrayList<String>();
				// beginForwardWorkflowNode supplies the successors. isLocked is set right after
				// it, so the error path knows a second forwardWorkflowNode call is needed.
				WFEditNode editNode = ixConn.ix().beginForwardWorkflowNode(flowId, nodeId, null, LockC.NO);
				isLocked = true;
				// Without activationNodes every successor is activated. Otherwise an entry matches
				// by id text or by name ignoring case. Example: activationNodes ["3", "approve"]
				// with successors 3 Check, 5 Approve and 7 Reject activates 3 and 5 and returns
				// "3,5".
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
				
				// The node from the edit call is passed back to the forward, and the workflow is
				// never terminated here.
				ForwardWorkflowNodeInfo fwdInfo = new ForwardWorkflowNodeInfo();		
				fwdInfo.setTerminateWorkflow(false);
				fwdInfo.setNode(editNode.getNode());
				fwdInfo.setSuccessorNodesToActivate(succNodeIds);
				ixConn.ix().forwardWorkflowNode(flowId, nodeId, fwdInfo, LockC.NO);
				isLocked = false;
				ret =  String.join(",", succNodeIdStrs.toArray(new String[0]));
			}	
			else {
				WFDelegateNodeInfo delegateNodeInfo = new WFDelegateNodeInfo();
				delegateNodeInfo.setFlowId(Integer.toString(flowId));
				delegateNodeInfo.setNodeId(nodeId);
				// One user goes through setDelegateToUserId, several through the list setter. The
				// delegate node is moved 200 units along X and 0 along Y, and is not run in
				// parallel.
				if(request.getDelegateUsers().length == 1) delegateNodeInfo.setDelegateToUserId(request.getDelegateUsers()[0]);
				else delegateNodeInfo.setDelegateToUserIds(Arrays.asList(request.getDelegateUsers()));
				delegateNodeInfo.setDelegateNodeMoveX(200);
				delegateNodeInfo.setDelegateNodeMoveY(0);
				delegateNodeInfo.setDelegateParallel(false);
				String delegateNodeName=request.getDelegateNodeName();
				// Without a delegate node name the original node's name is reused.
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
	    		// A note is attached to the workflow's object only when text is given.
	    		// Color.decode accepts forms such as "#FF0000", whose getRGB is -65536 because the
	    		// alpha byte is set to FF.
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
				log.error("Error forwarding workflow " + flowId + ": ", e);
			// Only a forward that got past beginForwardWorkflowNode is followed by this second
			// call with null info and LockC.YES. A failure in this call propagates as a
			// RemoteException instead of the ERRFORWARD text.
			if (isLocked && flowId != -1)
				ixConn.ix().forwardWorkflowNode(flowId, nodeId, null, LockC.YES);
			ret = "ERRFORWARD: " + e.getMessage();
		}
		return ret;
	}
	
	public Any RF_SWXTools_OSGI_getArcPaths(IXServerEventsContext ec, Any args) throws RemoteException {		
		String objId = (String) AnyToObject.toObject(args);
		SordZ sordz = new SordZ(562949953421312L);
		Sord sord = activator.getIxConnect(ec).ix().checkoutSord(objId, sordz, LockC.NO);	
		ArrayList<Object[]> ret = new ArrayList<Object[]>();
		
        // Each reference path of the sord gives one entry [path as text, ids, names, guids]. The
        // three lists follow the path in order, so index i of each list describes the same
        // element.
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
		// The result is [search timestamp, newest object timestamp]. Either value may be null, and
		// any failure returns null instead of an array.
		try {
			DBConnection db = activator.getDBConnection(ec);				
			//ELO 11 Fulltext time stamp
			sql = "SELECT optval FROM eloixopt WHERE optname = 'esearch.updater.fromTs'";
			rows = db.query(sql);
			// A value stored under esearch.updater.fromTs is used as is; only when it is absent is
			// the per-user profile option of the search account read.
			if (rows.length > 0) {
				if (log.isInfoEnabled())
					log.info("Found ELO 11 + timestamp " + rows[0][0]);
				esearchTimeStamp = rows[0][0].toString();
			}
			else {
				sql = "SELECT optval FROM eloixopt WHERE optname = 'ixEloAccount'";	
				rows = db.query(sql);
				if (rows.length == 0)
					throw new  RemoteException("Cannot find ixEloAccount in eloixopt");
				// The search account name comes from ixEloAccount and is turned into a numeric id
				// for the profileopts query.
				String esearchUser = rows[0][0].toString();
				UserInfo[] users = activator.getIxConnectAdmin().ix().checkoutUsers(new String[]{ esearchUser }, CheckoutUsersC.BY_IDS_RAW, LockC.NO);
				int userId = users[0].getId();
				sql = "SELECT optvalue FROM profileopts WHERE userid = " + userId  + 
						" AND optkey LIKE '%Elo.Search2.fromTS%'";
				rows = db.query(sql);
				// Dots are removed from the profile value and from MAX(objtstamp), so dotted
				// timestamps come back as plain digit strings.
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
				// The admin check runs after the helper is opened, so a non-admin still gets a
				// RemoteException, and the helper is closed first.
				if (!isAdmin(ec))
					throw new RemoteException("Only an administrator may execute SQL statements");
				Object[] oargs = (Object[]) AnyToObject.toObject(args);
				String sql = (String) oargs[0];
				String dbResName = oargs.length > 1 ? (String)oargs[1] : null;
				String delimiter = oargs.length > 2 ? (String)oargs[2] : ";";
				String quotes = oargs.length > 3 ? (String)oargs[3] : "\"";
				// onlySelects is forced true, and start index 0 passes the single statement.
				// dataSet[0] holds the first result, with headers at row 0, column types at row 1
				// and data from row 2 on.
				Object[] dataSet = (Object[])dbHelper.executeSqlInternal(dbResName, true, new Object[] {sql}, 0);
				Object[] csvData =	(Object[])dataSet[0];
				Object[] headers = (Object[])csvData[0];
				Object[] types = (Object[])csvData[1];
				ArrayList<String> lines = new ArrayList<String>();
				// headers
				for(int i=0;i<headers.length;i++) {
					// Headers are wrapped in quotes, but quote characters inside them are not
					// doubled as they are in data cells.
					headers[i] =  quotes + headers[i] + quotes;
				}
				lines.add(Tools.join(headers, delimiter));
				// data:
				for(int idx=2;idx<csvData.length;idx++) {
					Object[] row = (Object[])csvData[idx];
					for(int i=0;i<row.length;i++) {				
						// Each cell is converted to text, so null becomes "null", and embedded
						// quotes are doubled. Example with the default quote: He said "hi" becomes
						// "He said ""hi""". Lines are joined with CRLF, with no trailing line
						// break.
						row[i] = quotes + String.valueOf(row[i]).replace(quotes, quotes + quotes) + quotes;
					}
					lines.add(Tools.join(row, delimiter));
				}
				// string zurückgeben
				return AnyToObject.fromObject(String.join("\r\n", lines.toArray(new String[0])));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Wraps checkoutKeywordsDynamic for JSON clients. It builds a minimal sord carrying the given
	 * index values and the focused mask line, then reshapes the table result into a list of maps
	 * keyed by key name.
	 */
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
				// A mask requires a group name, and that group must be a line of the mask, matched
				// ignoring case. The matching line becomes the focus of the dynamic keyword call.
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
					// The search value replaces the value of the field whose key matches the group
					// name; if no such field was sent, it is appended as an extra key. Example:
					// objKeys {CITY: ""} with group CITY and search value "Ber" send CITY=Ber.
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
				// sordId must be numeric text whenever objKeys are sent. A missing or non-numeric
				// id throws NumberFormatException, which the RemoteException handler below does
				// not catch.
				sord.setId(Integer.parseInt(para.getSordId()));
				kwDynInfo.setSord(sord);
			}
			kwDynInfo.setMaskLineFocus(dmlTarget);
			KeywordsDynamicResult kdr = ixConn.ix().checkoutKeywordsDynamic(kwDynInfo);
			GetDynamicKeywordsResult gdrk=new GetDynamicKeywordsResult();
			gdrk.setTitle(kdr.getTitle());
			gdrk.setMessage(kdr.getMessage());
			// Each result row becomes a map from key name to cell, so getKeyNames must list one
			// name per column, in row order.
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


  /**
   * Builds one JSON answer about an object and, optionally, its active workflow: index values,
   * memo, ACL as letter codes, workflow nodes with their users, successors of a given node and map
   * values. The workflow part runs first because it can supply the object id.
   */
  public String RF_SWXTools_OSGI_getObjectInfo(IXServerEventsContext context, String args) throws RemoteException  {
    // The outer catch passes any Throwable on unchanged through sneakyThrow; the inner one only
    // adds logging.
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
        // The workflow is read with the admin connection, so callers without rights on it still
        // get its data.
        wfDiag = activator.getIxConnectAdmin().ix().checkoutWorkFlow(params.getWorkflowId(), WFTypeC.ACTIVE, wfDiagZ, LockC.NO); 
        // With an object id and a workflow id that does not start with "(", the workflow id is
        // kept as given. Otherwise the diagram's numeric id replaces it. In both cases the object
        // id is overwritten with the workflow's object.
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
            // The script name is the upper-cased node name, unless the node's JSON properties
            // carry a "name" entry, which is used exactly as written.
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
            String nodePrefix = Constants.WFNodeUserPrefix + nodeName;            
              
            // Each node's user is published under the node-user prefix plus the script name.
            // setObjectInfo reads the same keys back to reassign nodes, so both methods must
            // derive names the same way.
            result.getObjKeys().put(nodePrefix, new String[] {userName});
            wfNodes.add(node);
          }
          result.setWorkflowNodes(wfNodes.toArray(new WorkflowNode[0]));
        }     
        
        if (params.getNodeId() != null) { 
          try {
            int activeWorkflowId = Integer.parseInt(params.getWorkflowId());            
            // The successors come from beginEditWorkFlowNode on the admin connection with
            // LockC.NO.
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
                  
                  // Split and collect nodes are walked until person nodes appear. From the current
                  // node, associations of type -3 are followed: person targets found end the walk,
                  // a further split or collect target continues it, and otherwise the type becomes
                  // Invalid and the loop stops. Example: a successor Split 4 leading to person
                  // nodes 6 and 8 gets nextPersonNodes [6, 8].
                  while(wfNodeType == WorkflowNodeType.Collect || wfNodeType == WorkflowNodeType.Split) {
                    int currentNodeId = wfNodeId;
                    Stream<WFNodeAssoc> stmAssocs = Arrays.stream(wfDiag.getMatrix().getAssocs());   
                    WFNodeAssoc[] nodeAssocs = stmAssocs.filter(t -> t.getNodeFrom() == currentNodeId && t.getType() == -3).toArray(WFNodeAssoc[]::new);
                    
                    wfNodeType = WorkflowNodeType.Invalid;
                    
                    for (WFNodeAssoc assoc : nodeAssocs) {
                      WFNode targetNode = null;
                      try {
                        // When no node has the target id, findFirst().get() throws, the catch
                        // leaves targetNode null, and the association is skipped.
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
            // A successor lookup that fails because the task is not active sets
            // workflowNeedsAccept; any other failure sets workflowError. The rest of the answer is
            // still built.
            boolean isNotActive = msg != null && msg.contains("WF task is not active");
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
        // The memo and ACL members are added to the lean set only when requested, so the checkout
        // stays small otherwise.
        sordz = new SordZ(sordz.getBset() | 0x200000L);
      }
      
      if (params.isIncludeAclItems()) {
        sordz = new SordZ(sordz.getBset() | 0x10000000000L);
      }
      
      // The sord is read with the caller's connection, so missing rights fail the whole call even
      // though the workflow part used the admin connection.
      Sord sord = ixConn.ix().checkoutSord(params.getObjectId(), sordz, LockC.NO);
      
      result.setMaskName(sord.getMaskName());
      result.setMaskId(sord.getMask());
      result.setMemo(sord.getDesc());
      
      if (sord.getObjKeys() != null) {
        for (ObjKey objKey : sord.getObjKeys()) {
          // Fields without values are left out. The rest are keyed by the object key prefix plus
          // the field name.
          if (objKey.getData() != null && objKey.getData().length > 0) {
            result.getObjKeys().put(Constants.ObjKeyPrefix + objKey.getName(), objKey.getData());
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
          
          // Letters appear in the fixed order R W E L D P. Example: access 0x3D sets bits 1, 4, 8,
          // 16 and 32 and gives "RELDP".
          sai.setRights(rights);
          aclItems.add(sai);
        }
        
        result.setAclItems(aclItems.toArray(new SimpleAclItem[0]));
      }
      
      if (params.getMapFields() != null && params.getMapFields().length > 0) {
        String[] keyNames = params.getMapFields();
        String mapId;
        
        // For the wfactive domain the map is keyed by the workflow id, which is set only when a
        // workflow id was passed; other domains use the sord id.
        if (params.getMapDomain().equalsIgnoreCase("wfactive")) {
          mapId = Integer.toString(wfId);
        } else {
          mapId = Integer.toString(sord.getId());
        }
        
        MapData mapData = ixConn.ix().checkoutMap(params.getMapDomain(), mapId, keyNames, LockC.NO);
        
        for (Map.Entry<String, MapValue> entry : mapData.getMapItems().entrySet()) {
          MapValue mv = entry.getValue();
          // Blob values are returned only when their content type is text/plain, decoded as UTF-8;
          // other blobs are dropped. Plain values go to mapValues.
          if (mv.getBlobValue() != null) {
            String contentType = mv.getBlobValue().getContentType();
            if (contentType.equalsIgnoreCase("text/plain")) {
              FileData fd = mv.getBlobValue();
              byte[] data = fd.getData();
              if (data == null) {
                // When the blob has no inline data, its stream is read in 32 KB chunks until read
                // returns 0 or -1.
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
                  throw ex;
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
      throw sneakyThrow(undeclared);
    }
  }
  
  
  public Any RF_SWXTools_getWorkflows(IXServerEventsContext context, Any args) throws RemoteException {
    // Behaves exactly like RF_SWXTools_OSGI_getWorkflows_Any under a second name.
    return RF_SWXTools_OSGI_getWorkflows_Any(context, args);
  }
  
  
  public Any RF_SWXTools_OSGI_getWorkflows_Any(IXServerEventsContext context, Any args) throws RemoteException {
    Object[] oargs = (Object[])AnyToObject.toObject(args);
    GetWorkflowParameters parameters = new GetWorkflowParameters();
    // Positional arguments are the user name or id, include groups, one template name, include
    // deputies and one object id. The defaults are no groups, no template filter, deputies
    // included and no object filter, so ["42"] lists user 42's tasks together with those of its
    // substitutions.
    parameters.setUserId(oargs[0].toString());
    parameters.setIncludeGroups(oargs.length > 1?Tools.parseBool(oargs[1]):false);
    parameters.setTemplateNames(oargs.length > 2?new String[] {(String)oargs[2]}:new String[] {});
    parameters.setIncludeDeputies(oargs.length > 3?Tools.parseBool(oargs[3]):true);
    parameters.setObjId(oargs.length > 4?new String[] {oargs[4].toString()}:null);
    
    // Errors are thrown here (throwError true), while the JSON variant reports them inside the
    // result.
    GetWorkflowResult res = RF_SWXTools_OSGI_getWorkflows_Internal(context, parameters, true);
    return AnyToObject.fromObject(res.getData());
  }
  
  public String RF_SWXTools_OSGI_getWorkflows(IXServerEventsContext context, String args) throws RemoteException  {
    GetWorkflowParameters parameters = GetWorkflowParameters.fromJson(args);    
    return RF_SWXTools_OSGI_getWorkflows_Internal(context, parameters, false).toJson();    
  }
  

	/**
	 * Builds and runs one SQL query over workflowactivedoc for a user's tasks, optionally widened
	 * by deputies and groups and narrowed by template names and object ids. It returns the rows
	 * together with their column list and the SQL used.
	 */
	public GetWorkflowResult RF_SWXTools_OSGI_getWorkflows_Internal(IXServerEventsContext ec, GetWorkflowParameters parameters, boolean throwError ) throws RemoteException{
		GetWorkflowResult res = new GetWorkflowResult();
		try{
			DBConnection db =  activator.getDBConnection(ec);
			IXConnection ixConn = activator.getIxConnect(ec);
			
			String sql = null;
			Object[][] ret = null;
			
			ArrayList<String>userIds = new ArrayList<String>();
			ArrayList<String> substUserIds = new ArrayList<String>();
			// The user directory database defaults to eloam and can be renamed by the database key
			// of ud-config.xml.
			String amDBName = "eloam";
			String dots = ".";
			
			if (userDirectoryProperties.containsKey("database")){
				amDBName = userDirectoryProperties.getProperty("database");
			}
			//Get userid
			try {
				// A numeric user id is used as is. Anything else is resolved by name and written
				// back into the parameters, because the SQL below embeds the id as a number.
				Integer.parseInt(parameters.getUserId());
				userIds.add(parameters.getUserId());
			} catch(Exception ex){
				UserInfo uinfo = ixConn.ix().checkoutUser(parameters.getUserId(), CheckoutUsersC.BY_IDS_RAW, LockC.NO);
				userIds.add(Integer.toString(uinfo.getId()));
				parameters.setUserId(Integer.toString(uinfo.getId()));
			}
			
			// On MSSQL another database's table is addressed as db..table, on other engines as
			// db.table. Example: eloam..userdata versus eloam.userdata.
			if (db.isMssql()){
				dots = "..";
			}
			String userDataTable = amDBName + dots + "userdata";
			String userVertTable = amDBName + dots + "uservert";
			String substTable = amDBName + dots + "substitutions";
			String substPeriodTable = amDBName + dots + "substitutionperiod";
			
			//User substitutions
			if (parameters.isIncludeDeputies() == true){
				boolean hasNewSubs = true;
				
			    // The substitution tables are used unless the Indexserver major version is known
			    // and below 12.
			    if (GlobalValues.IndexServerMajorVersion != null){
			    	if (GlobalValues.IndexServerMajorVersion < 12){
			    		hasNewSubs = false;
			    	}
			    }
			    if (hasNewSubs == true){
			    	if (log.isInfoEnabled()){ log.info("Using new subs logic for version 12+"); }
			    	//get the user substitutions
					Date dat = new Date();
					// The stamps have hour precision: the 10-character yyyyMMddHH value gets
					// 000000 or 225959 appended, giving 16-character strings that are compared
					// with the period columns.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
					String startDate = sdf.format(dat) + "000000";
					String endDate = sdf.format(dat) + "225959";
					// Only rows where the caller is the substitute and whose period covers the
					// stamps above qualify. The flags are filtered in SQL and tested again in the
					// loop below.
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
						Object rawFlags = sub[2];
						Integer flags = null;
						// Flags may come back as Long or Integer depending on the driver, so both
						// are accepted.
						if (rawFlags instanceof Long){
							flags = ((Long)rawFlags).intValue();
						}else{
							flags = (Integer)sub[2];
						}
						
						// Sources with flag 64 or 128 add their own id to the task owners. Every
						// source goes into substUserIds, and the group ids in its semicolon list
						// are added as owners without duplicates. Example: caller 12 and source 40
						// with flags 72 and groups "7;9" give owners [12, 40, 7, 9].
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
						// In the older table, mode 5 switches on group inclusion for the whole
						// query, and every source user of mode 1 or 5 becomes an owner.
						if (modus == 5){
							parameters.setIncludeGroups(true);
						}
						
						userIds.add(srcUser);
					}
			    }
			}
		
			
			//Get group tasks too
			if (parameters.isIncludeGroups() == true){
				// Groups are resolved recursively with the admin connection and appended, so ids
				// already present can appear twice in the IN lists.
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
						// Lower-cased names are kept so that templates which are not found can be
						// reported. Each name is then rewritten as a quoted SQL literal for the IN
						// list.
						missingTemplateNames.add(parameters.getTemplateNames()[i].toLowerCase());
						// quote as SQL string literal, doubling embedded single quotes
						parameters.getTemplateNames()[i] = "'" +parameters.getTemplateNames()[i].replace("'", "''")+"'";
					}
					
					// Only rows with wf_nodeid 0 are read. Names found are removed from the
					// missing list by lower-case comparison, and their flow ids filter wf_template
					// below.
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
			// Additional fields must be plain identifiers. A name starting with obj also joins
			// objekte, so that object columns can be selected.
			if (parameters.getAdditionalFields() != null){
				for (String af : parameters.getAdditionalFields()){
					if (!res.getColumns().contains(af)){
						res.getColumns().add(requireSqlIdentifier(af));
						if (af.startsWith("obj")){
							joinObjekte = true;
						}
					}
				}
			}
			
			
			
			
			// Columns appear in list order, and getWorkflowDataView relies on it: flow id 0, node
			// id 1, flow name 2, node name 3, object id 4, template 5 and department 6.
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
				
			
			
			// Only entries with wf_is_next = 1 are returned.
			sql += " where w.wf_is_next = 1 ";
			
			
			if (userIds.size() > 0){
				// A task belongs to the owners when its department or second department is one of
				// them. For substitutions, it also belongs to them when its design department is
				// an owner and its current department is a substitution source. Example: owners
				// [12, 40] and sources [40] add (wf_designdepartment IN (12,40) and wf_department
				// in (40)).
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
							// Object ids that are not numbers are resolved to numeric ids through
							// a checkout.
							objIdNum = ixConn.ix().checkoutSord(sobjId, SordC.mbOnlyId, LockC.NO).getId();
						}
						objIdList.add(Integer.toString(objIdNum));
					}
					sql += " and wf_eloobjid IN ("+String.join(", ", objIdList.toArray(new String[0]))+")";
				}
			}
			// Rows come back ordered by activation. The SQL is kept in the result, so clients can
			// inspect the query that ran.
			sql += " order by wf_activate";
			if (log.isInfoEnabled()){ log.info("SQL-Workflow: " + sql); }
			res.setSql(sql);
			ret = db.query(sql);
			res.setData(ret);
			
			}catch (Exception ex){
				if (log.isErrorEnabled()){ log.error("Error getting the workflows internal: ", ex); }
				res.setCode(ResponseCode.Error);
				res.setExceptionText(ex.getMessage());
				// With throwError false the failure is reported through the code and the exception
				// text, and data stays as it was.
				if (throwError == true){
					throw new RemoteException("Error getting the workflows: ", ex);
				}
		}		
		return res;
	}
	
	public Any RF_SWXTools_OSGI_releaseLock(IXServerEventsContext ec, Any args )  throws RemoteException {
		// The id is the string returned by acquireLock; a release the lock manager refuses reaches
		// the caller as a RemoteException with its message.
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

    /**
     * Applies one JSON change set to an object and its active workflow in a fixed order: index
     * values, memo and short name on the sord; the ACL through the admin connection; node users on
     * the workflow; then map values. Each part adds a result code, and errors are returned in the
     * JSON instead of thrown.
     */
    public String RF_SWXTools_OSGI_setObjectInfo_String(IXServerEventsContext ec, String args)
            throws
            RemoteException
    {

        SetObjectInfoParameters p = SetObjectInfoParameters.fromJson(args);
        SetObjectInfoResult r = new SetObjectInfoResult();

        Sord sord = null;
        WFDiagram wfDiag = null;
        IXConnection ixConn = activator.getIxConnect(ec);

        // autoUnlock is never changed, so a workflow held by someone else is taken with
        // LockC.FORCE after error 5022.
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
            Integer wfId = null;
            if (hasMemo)
            {
                // Include the memo member
                sordz = new SordZ(SordC.mbLean.getBset() | 0x200000L);
            }

            if ((p.getObjectId() != null) && (p.getObjectId().length() > 0))
            {
                // Object id "-1" creates a new sord of the given mask without a parent. Any other
                // id is checked out with LockC.IF_FREE, and that lock is held until a checkin or
                // the finally block gives it back.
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
                    // Only the 5022 error leads to a forced checkout. Any other failure goes to
                    // the outer catch and ends in an Error result.
                    if (msg != null && msg.contains("[ELOIX:5022]") && autoUnlock)
                    {
                        if (log.isWarnEnabled())
                        {
                            log.warn("Using force locking for workflow id " + p.getWorkflowId());
                        }
                        wfDiag =
                               activator
                                        .getIxConnectAdmin()
                                        .ix()
                                        .checkoutWorkFlow(p.getWorkflowId(), WFTypeC.ACTIVE,
                                                WFDiagramC.mbAll, LockC.FORCE);
                    }
                    else
                    {
                        throw ex;
                    }
                }

            }

            ArrayList<ObjKey> al = new ArrayList<ObjKey>();
            if (sord != null)
            {
                // Existing fields are copied into al, so updated and new keys are written back
                // together with the untouched ones.
                al.addAll(Arrays.asList(sord.getObjKeys()));
            }

            HashMap<String, WFNode> nodeMap = new HashMap<String, WFNode>();

            if (wfDiag != null)
            {
                wfId = wfDiag.getId();
                // Iterate workflow nodes
                for (WFNode wfNode : wfDiag.getNodes())
                {
                    // Node names are derived the same way as in getObjectInfo, so the node-user
                    // keys it returned map back to nodes here.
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

            // Keys with the object key prefix change index fields, keys with the node-user prefix
            // reassign workflow nodes, and any other key is ignored.
            for (Map.Entry<String, String[]> entry : p.getObjKeys().entrySet())
            {
                String key = entry.getKey();
                if (key.startsWith(Constants.ObjKeyPrefix))
                {
                    String objKeyName = key.substring(Constants.ObjKeyPrefix.length());
                    ObjKey targetKey = null;
                    for (ObjKey objKey : al)
                    {
                        if (objKey.getName().equalsIgnoreCase(objKeyName))
                        {
                            targetKey = objKey;
                            break;
                        }

                    }
                    // A field name that matches no existing key, compared ignoring case, is
                    // appended as a new key.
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

                        // Values are compared position by position, ignoring case, and a null on
                        // either side counts as a change. Example: current ["abc"] and new ["ABC"]
                        // leave sordChanged false, while ["a"] against ["a", "b"] differ in length
                        // and are written.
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
                else if (key.startsWith(Constants.WFNodeUserPrefix))
                {
                    String nodeName = key.substring(Constants.WFNodeUserPrefix.length());
                    if (entry.getValue().length > 0)
                    {
                        String newUserName = entry.getValue()[0];
                        // A node is reassigned only when a non-empty user name is given for a
                        // known node name and differs from the current user, ignoring case.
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
                                // Besides the user, each reassignment overwrites the node's type,
                                // form and icon with fixed values.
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

            // A non-empty memo or short name counts as a change, even when it equals the stored
            // value.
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
                // Checkin with LockC.YES releases the checkout lock, and setting sord to null
                // keeps the finally block from unlocking it again. The returned id is the one a
                // new sord received.
                sordId = ixConn.ix().checkinSord(sord, sordz, LockC.YES);
                r.getResultCode().add(SetObjectInfoResultCode.SordChanged);
                sord = null;
            }
            r.setSordId(sordId);

            // The ACL is written with the admin connection, which needs sordId, so an object id
            // must have been given.
            if (p.getAclItems() != null)
            {
                if (sord != null)
                {
                    // an unchanged sord is still locked by the caller: release it for the admin checkout below
                    ixConn.ix().checkinSord(sord, SordC.mbOnlyUnlock, LockC.YES);
                    sord = null;
                }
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

                    // LUR_ALL combines all six access bits, 0x3F = 63.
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
                        // Entries whose user info has type 1 keep type 1; every other type becomes
                        // 0.
                        eloAclItem.setType(uinfo.getType() == 1 ? 1 : 0);
                        eloAclItem.setId(uinfo.getId());

                        // Missing rights default to all six letters, and unknown letters are
                        // ignored. Example: "RW" gives access 3 and "RWDELP" gives 63.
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
                    r.getResultCode().add(SetObjectInfoResultCode.ACLChanged);
                    sord = null;
                }
                catch (Exception ex)
                {
                    if (log.isErrorEnabled())
                    {
                        log.error("Error setting ACL items: ", ex);
                    }
                    // An ACL error is recorded in the result and does not stop the workflow and
                    // map steps that follow.
                    r.getResultCode().add(SetObjectInfoResultCode.Error);
                    r.setExceptionMessage(ex.getMessage());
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
                // The workflow is checked in with the admin connection and its lock released;
                // wfDiag is cleared so the finally block does not unlock it again.
                activator.getIxConnectAdmin().ix().checkinWorkFlow(wfDiag, WFDiagramC.mbAll, LockC.YES);
                r.getResultCode().add(SetObjectInfoResultCode.WorkflowChanged);
                wfDiag = null;

            }

            if (p.getMapBlobs().size() > 0 || p.getMapValues().size() > 0)
            {
                int objId = 0;
                String mapId;
                // For the wfactive domain the map id is the workflow id and objId stays 0;
                // otherwise both come from the sord id.
                if (p.getMapDomain().equalsIgnoreCase("wfactive"))
                {
                    mapId = Integer.toString(wfId);
                }
                else
                {
                    // The sord may already be checked in here, so use its stored id
                    mapId = Integer.toString(sordId);
                    objId = sordId;
                }
                ArrayList<KeyValue> kvalues = new ArrayList<>();

                // Blob entries are stored as UTF-8 text/plain data, which is the form
                // getObjectInfo reads back; plain entries are stored as values. All of them go in
                // one checkinMap call.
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
                for (Map.Entry<String, String> entry : p.getMapValues().entrySet())
                {
                    MapValue mv = new MapValue();
                    mv.setKey(entry.getKey());
                    mv.setValue(entry.getValue());
                    kvalues.add(mv);
                }
                ixConn.ix().checkinMap(p.getMapDomain(), mapId, objId, kvalues.toArray(new KeyValue[0]), LockC.NO);
            }

            // NoChange is reported only when no other code was added, Error included.
            if (r.getResultCode().isEmpty())
            {
                r.getResultCode().add(SetObjectInfoResultCode.NoChange);
            }

        }
        catch (Exception ex)
        {
            // A failure adds Error and keeps the codes already collected, so a result can show
            // both SordChanged and Error.
            r.getResultCode().add(SetObjectInfoResultCode.Error);
            String msg = ex.getMessage();
            r.setExceptionMessage(msg);
        }
        finally
        {
            // Anything still held here is unlocked without writing: the sord with mbOnlyUnlock,
            // the workflow with mbOnlyLock and LockC.YES.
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
        // Lists public methods, inherited ones included, whose names start with RF_SWXTools_OSGI.
        // Overloaded names such as findSords appear once per overload.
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
        return AnyToObject.fromObject("TEST");
    }

    public Any RF_SWXTools_OSGI_terminateWorkflow(IXServerEventsContext ec, Any args)
            throws
            RemoteException
    {
        Object[] obj = (Object[]) AnyToObject.toObject(args);
        // The admin connection terminates the workflow with LockC.FORCE, overriding any lock. The
        // answer is an empty string on success or the exception text on failure.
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
        IXConnection ixConn = activator.getIxConnectAdmin();
        SimpleListResult r = new SimpleListResult();
        try
        {
            // args is a single group name or id. Members are listed by name, and a failure is
            // reported in the JSON instead of thrown.
            for (UserInfo member : ixConn.ix().checkoutUsers(new String[]{args}, CheckoutUsersC.MEMBERS_OF_GROUP, LockC.NO))
            {
                r.getResult().add(member.getName());
            }
        }
        catch (Exception ex)
        {
            r.setExceptionText(ex.getMessage());
            r.setCode(ResponseCode.Error);
        }
        ret = r.toJson();
        return ret;
    }

    public Any RF_SWXTools_OSGI_isUserInADGroup(IXServerEventsContext ec, Any args)
            throws
            RemoteException
    {
        // Positional arguments are the user, the group, an optional domain and an optional
        // recursion flag. Recursion is on without a fourth argument; with one, only the text "1"
        // keeps it on.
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

        // Only the boolean is returned, and directory errors inside the internal call end as
        // false.
        return AnyToObject.fromObject(res.isResult());
    }

    public IsUserInADGroupResult RF_SWXTools_OSGI_isUserInADGroup_Internal(IXServerEventsContext ec,
                                                                           IsUserInADGroupParameters param)
            throws
            RemoteException
    {

        IsUserInADGroupResult ret = new IsUserInADGroupResult();
        // The LDAP config is looked up from the webapp config folder stored in initialize; without
        // it the call fails outright.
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
                    // The domain is matched by prefix or by name, ignoring case. Without a domain
                    // name the first configured domain is used.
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
            // An encrypted stored password is decrypted; if decryption fails, the stored text is
            // used as is.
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

            // Only the domain's first server is contacted.
            ADSIConnection conn =
                                new ADSIConnection(((Server) d.getServers().get(0)).getLdapUrl(),
                                        d.getDefaultUserName(), ldapPassword);
            if (log.isInfoEnabled())
            {
                log.info("Connected to ADSI using User " + d.getDefaultUserName()
                        + ". Checking for group members of group "
                        + param.getGroupName() + " , " + param.isRecursive());
            }
            ADSIUserInfo[] users = conn.getGroupMembers(param.getGroupName(), param.isRecursive());
            for (int i = 0; i < users.length; i++)
            {
                ADSIUserInfo user = users[i];
                if (log.isInfoEnabled())
                {
                    log.info("Found member User: " + user.getCommonName());
                }

                // A member matches by common name or by account name, ignoring case, and the first
                // match ends the scan. Example: user "u01" matches an entry whose account name is
                // U01.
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
			// A missing or unreadable ud-config.xml leaves the empty properties in place, so
			// getWorkflows_Internal and lockUser fall back to eloam.
			if (udConfigFile.isFile()) {
				if (log.isInfoEnabled()) {
					log.info("Loading user directory config file from " + udConfigFile.toString());
				}
				try {
					Properties props = new Properties();
					try (FileInputStream fis = new FileInputStream(udConfigFile)) {
						props.loadFromXML(fis);
					}
					// The field is replaced only after the whole file has loaded, so a parse error
					// never leaves part of the properties set.
					userDirectoryProperties = props;
				} catch (Exception ex) {
					if (log.isErrorEnabled()) {
						log.error("Error reading user directory config: ", ex);
					}
				}
			} else {
				if (log.isWarnEnabled()) {
					log.warn("Cannot find user directory config file at " + udConfigFile.toString());
				}
			}

			File sysConfigDir = new File(webappConfigDir, "fenvatia");

			File configFile = new File(sysConfigDir, "plugins.json");
			// plugins config
			if (configFile.isFile()) {
				if (log.isInfoEnabled()) {
					log.info("Loading plugins config from file " + configFile.toString());
				}
				try {
					// A parse error is only logged and leaves pluginsConfig null.
					pluginsConfig = SWXPluginsConfig.fromFile(configFile);
				} catch (Exception ex) {
					if (log.isErrorEnabled()) {
						log.error("Error loading plugins config file " + configFile.toString() + ": " + ex.getMessage());
					}
				}
			} else {
				// file does not exist
				// create default objects
				pluginsConfig = new SWXPluginsConfig();
				// A missing file is written with the defaults, creating its folder if needed, so
				// the next start reads the same values.
				try {
					// write file
					File parentDir = configFile.getParentFile();
					if (!parentDir.isDirectory()) {
						parentDir.mkdirs();
					}
					pluginsConfig.save(configFile);
				} catch (Exception ex) {
					if (log.isErrorEnabled()) {
						log.error("Error writing new config file " + configFile.toString() + ": ", ex);
					}
				}
			}

			// auto set rights settings, disabled by default
			File autoSetRightsFile = new File(sysConfigDir, "autoSetRights.json");
			if (autoSetRightsFile.isFile()) {
				// The file is read as JSON. An error here is not caught locally; it goes to the
				// outer catch and ends initialize.
				AutoSetRightsSettings settings = new Gson().fromJson(Files.readString(autoSetRightsFile.toPath()), AutoSetRightsSettings.class);
				if (settings.isEnabled()) {
					autoSetRights = new AutoSetRightsEventImpl((Activator) activator, settings);
				}
			}

			try {
				stagesConfig = StagesConfig.fromDir(sysConfigDir);
			} catch (Exception ex) {
				stagesConfig = StagesConfig.getDefaultConfig();
			}

			if (log.isInfoEnabled()) {
				log.info("Staging info for IX plugins ...");
				log.info("Current-Stage: " + stagesConfig.getCurrentStage());
				log.info("Production-Stage: " + stagesConfig.isProductionStage());
				log.info("Development-Stage: " + stagesConfig.isDevelopmentStage());
				log.info("Stage-Names: " + stagesConfig.getStageNamesString());
			}

			// The config folder is kept as given, even when empty; the global values are set only
			// for non-empty paths.
			webAppConfigDir = webappConfigDir;

			if ((webappConfigDir != null) && (webappConfigDir.length() > 0)) {
				GlobalValues.WebappConfigDir = webappConfigDir;
			}
			if ((webappDataDir != null) && (webappDataDir.length() > 0)) {
				GlobalValues.WebappDataDir = webappDataDir;
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}


	private DBEngine getDBEngine() {
		// Detection runs on each call until it succeeds. A failure keeps Unknown cached and
		// returns it, so the next call tries again.
		DBEngine ret = dbEngine;
		if (ret == DBEngine.Unknown) {
			try {
				DBConnection dbConnection = new DBConnection();
				dbEngine = DBHelper.getDBEngine(dbConnection);
				if (log.isInfoEnabled()) {
					log.info("Database-Engine: " + dbEngine);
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

		// The token is checked before the user lookup, and the replacement name is X_ plus the
		// token. Example: token 7F2 gives X_7F2.
		if (anonToken == null || anonToken.length() == 0) {
			throw new RemoteException("No anonmyization token has been provided");
		}

		String anonUserName = "X_" + param.getAnonymizationToken();

		UserInfo userInfo = null;
		try {
			userInfo = ixConn.ix().checkoutUser(param.getUserName(), CheckoutUsersC.BY_IDS_RAW, LockC.NO);
		} catch (Exception e) {
			throw new RemoteException("Unknown user " + param.getUserName());
		}

		try {
			// MSSQL gets ISNULL and every other engine COALESCE for the null checks in the
			// workflow updates.
			String isNullFunction = "ISNULL";
			if (!dbConn.isMssql()) {
				isNullFunction = "COALESCE";
			}

			String anonUserNameEscaped = dbConn.escapeString(anonUserName);

			ArrayList<String> sqlArray = new ArrayList<String>();

			// history
			sqlArray.add("UPDATE objhistory SET username = '" + anonUserNameEscaped
					+ "' WHERE objuser = " + userInfo.getId());

			// workflow nodes terminated by the user
			for (String wfTableName : new String[] { "workflowcompletiondoc", "workflowactivedoc" }) {
				// In both workflow tables, the terminating user's name is replaced on rows where
				// the user is the department, the terminate value is other than -1 and a
				// terminating user name is set.
				sqlArray.add("UPDATE " + wfTableName + " SET wf_userterminate = '"
						+ anonUserNameEscaped + "' WHERE wf_department = " + userInfo.getId()
						+ " and " + isNullFunction + "(wf_terminate,-1) <> -1 AND "
						+ isNullFunction + "(wf_userterminate,'')<>''");
			}

			// Feed Änderungen
			String feedFind = "@[" + dbConn.escapeString(param.getUserName()) + "]";
			String feedReplace = "@[" + dbConn.escapeString(anonUserName) + "]";
			// Feed texts mention users as @[name]. REPLACE swaps every such mention for the
			// anonymised name, and LIKE limits the update to rows that contain one. Example:
			// @[u01] becomes @[X_7F2].
			sqlArray.add("UPDATE feedactionhist SET actiontext=REPLACE(actiontext, '"
					+ feedFind + "', '" + feedReplace + "') WHERE actiontext LIKE '%"
					+ feedFind + "%'");

			for (String sql : sqlArray) {
				dbConn.update(sql);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Anonymize a user
	 *
	 * @param ec   IXServerEventsContext
	 * @param args AnonymizeUserParameters in JSON format
	 */
	public String RF_SWXTools_OSGI_anonymizeUser(IXServerEventsContext ec, String args) throws RemoteException {
		// Answers with the OK result whenever the internal call returns; only a missing token or
		// an unknown user throws.
		RF_SWXTools_OSGI_anonymizeUser_Internal(ec, new Gson().fromJson(args, AnonymizeUserParameters.class));
		return SimpleResult.newOKResult().toJson(false);
	}

	/**
	 * Execute given SQL query
	 *
	 * @param ec   IXServerEventsContext
	 * @param args SQL query
	 */
	public String RF_SWXTools_OSGI_executeSQL_String(IXServerEventsContext ec, String args) throws RemoteException {
		// Same admin rule as the Any variant; the statements themselves are handled by
		// IXDataFunctions.
		if (!isAdmin(ec))
			throw new RemoteException("Only an administrator may execute SQL statements");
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

			// The table name comes from plugins.json and defaults to zswxusersettings.
			String tableName = pluginsConfig.getUserSettingsTableName();
			if (TextUtils.isEmpty(tableName)) {
				tableName = "zswxusersettings";
			}

			try (DBHelper dbHelper = new DBHelper(ec, null, activator, getDBEngine())) {
				IXConnection ixConnection = activator.getIxConnect(ec);

				String userId = pm.getString("userId");
				TreeMap<String, Object> crit = CollectionsUtils.newTreeMap();

				// The record is looked up by the caller's own user id, so a userId parameter does
				// not select another user.
				crit.put("userId", ixConnection.getUserId());

				// A missing record leaves the result list empty, with code OK.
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
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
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

				// A userId parameter is only parsed, and if parsing throws, the call reports
				// Error. The settings are stored under the caller's id, with the raw JSON passed
				// to saveUserSettings.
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
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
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

				// Without user data in the request, the context user is taken, or the connection's
				// user when the context has none.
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
					// The configured telemetry table name replaces the default.
					tableName = pluginsConfig.getTelemetryDataTableName();
					TreeMap<String, Object> recordData = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
					recordData.put("additionalInfo", ta.getAdditionalInfo());
					recordData.put("eventName", ta.getEventName());
					recordData.put("clientName", ta.getClientName());
					recordData.put("timestamp", new Date());

					// user
					Integer userId = ta.getUserId();
					String userName = ta.getUserName();
					// A name without an id is resolved by lookup, except SYSTEM, matched ignoring
					// case, which maps to -1.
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
					// INVALID reports parameters that fail isValid. ERROR covers any exception
					// while saving, which is also logged.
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
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	public Any RF_SWXTools_OSGI_checkoutTestAdmin(IXServerEventsContext ec, Any args) throws RemoteException {
		Object[] oargs = (Object[]) AnyToObject.toObject(args);
		// The checkout result is discarded: "1" means the object could be read with this member
		// set, and any failure propagates as a RemoteException.
		SordZ sordz = new SordZ(SordC.mbLean.getBset() | 0x10000000000L);

		String objectId = (String) oargs[0];
		activator.getIxConnectAdmin().ix().checkoutSord(objectId, sordz, LockC.NO);

		return AnyToObject.fromObject("1");
	}

	public Any RF_SWXTools_OSGI_checkoutTest(IXServerEventsContext ec, Any args) throws RemoteException {
		Object[] oargs = (Object[]) AnyToObject.toObject(args);
		SordZ sordz = new SordZ(SordC.mbLean.getBset() | 0x10000000000L);

		String objectId = (String) oargs[0];
		// The same test on the caller's connection; comparing both calls shows whether a failure
		// comes from the caller's rights.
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

		// Only structures below the input object, down to endLevel, are searched.
		fbt.setTypeStructures(true);
		fbt.setTypeDocuments(false);

		fc.setParentId(para.getInputObjectId());
		fc.setEndLevel(para.getEndLevel());

		fi.setFindChildren(fc);
		fi.setFindByType(fbt);

		// get all structures
		FindResult fr = ixConn.ix().findFirstSords(fi, 200, sordz);
		int idx = 0;

		// Results are paged 200 at a time, with idx as the offset of the next page. Example: two
		// full pages move idx to 200 and then to 400.
		while (fr.isMoreResults()) {
			idx += fr.getSords().length;
			fr = ixConn.ix().findNextSords(fr.getSearchId(), idx, 200, sordz);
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

			// URLs from the environment are the base, and entries in plugins.json keyed ntlm,
			// basic or apikey, ignoring case, override them.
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

			// A kind name returns that one URL, and an unknown name returns null. Empty args
			// return all three URLs as JSON with the keys ntlm, apikey and basic.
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
			throw new RemoteException("Unable to get PowerShell AS host URL: " + ex.getMessage());
		}
		return url;
	}


    public String RF_SWXTools_OSGI_callPowerShellASHost(IXServerEventsContext ec, String args) throws RemoteException {
    	try {
    		if (log.isInfoEnabled())
    			log.info("RF_SWXTools_OSGI_callPowerShellASHost called");

    		PowerShellASHostClient hostClient = new PowerShellASHostClient();
    		PowerShellASParameters param = null;

    		// Valid JSON is read as full parameters; any other text is taken as a function name.
    		if (JsonUtils.isValidJson(args))
    			param = PowerShellASParameters.fromJson(args);
    		else
    			param = PowerShellASParameters.fromFunctionName(args);
			
    		// When the parameters ask for a ticket and none was given, the caller's own session
    		// ticket is forwarded.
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
	
	        // Task rows come from getWorkflows_Internal with throwError true, and their column
	        // positions follow the fixed column list built there.
	        Object[][] workflowList = RF_SWXTools_OSGI_getWorkflows_Internal(ec, dvd.getWorkflowParameters(), true).getData();
	        List<Map<String, Object>> records = new ArrayList<>();
	
	        ArrayList<Integer> userIds = new ArrayList<>();
	        ArrayList<String> objectIds = new ArrayList<>();
	        IXConnection ixConn = activator.getIxConnect(ec);
	
	        if (workflowList.length > 0) {
	            for (int i = 0; i < workflowList.length; i++) {
	                Object[] data = workflowList[i];
	                // The casts expect the department and the object id to come back as Integer
	                // from the database driver.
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
	
	            // One search fetches all referenced objects, deleted ones included, with the page
	            // size set to their count. The search is closed at once, because only this first
	            // page is used.
	            fo.setObjIds(objectIds.toArray(new String[] {}));
	            fo.setInclDeleted(true);
	            FindResult fr = ixConn.ix().findFirstSords(fi, objectIds.size(), SordC.mbLean);
	            ixConn.ix().findClose(fr.getSearchId());
	
	            HashMap<Integer, String> userMap = new HashMap<>();
	
	            // User names are looked up once per distinct id. Ids that cannot be resolved leave
	            // the rows without a userName entry.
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
	                // Each row is matched to its sord by numeric id; a row without a found sord
	                // carries only the workflow keys.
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
	                    		// Multi-value fields are stored as arrays and single values as
	                    		// plain strings; empty fields are left out.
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

    	// A parameter map supplies raw and fileName. When args parse to an empty map, args itself
    	// is the file name; example: "forms" looks up the file named forms.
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

    	// raw returns the file text as stored; otherwise the parsed file object is serialised to
    	// JSON.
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
            // Search failures and JSON parse failures both end as an Error code in the JSON, with
            // the generated SQL in detail when it was produced.
            try (DBHelper dbHelper = new DBHelper(ec, null, activator, getDBEngine())) {
                DBResult res = null;
                SimpleListResult slr = new SimpleListResult();

                try {
                    DBSearchRequest request = DBSearchRequest.fromJson(args);
                    String sqlString = null;

                    try {
                        // The second argument is false here, unlike executeSearch's true, and the
                        // result is converted with toSimpleList.
                        res = dbHelper.executeSearch(request, false);

                        sqlString = res != null ? res.SQLString : null;
                        slr.setDetail(sqlString);

                        // A result that reports an error is rethrown, so it goes through the same
                        // logging and Error result path as a thrown exception.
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
                        // Once a result exists, it is closed in every case.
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
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds one SQL statement from the parameters. It yields either the distinct values of one
     * field, a list of object ids, or a single aggregate over a field, filtered by mask, deletion
     * state, criteria, id range and workflow template. The statement text is returned together
     * with the values or the error.
     */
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

        	// maskId stays null without a mask name, which turns the mask filter off.
        	maskId = docMask.getId();
        }
        
        String dbColName = "obj.objid";
        boolean isFunction = para.getAggregateFunction() != null && para.getAggregateFunction().length() > 0;
        ArrayList<String> sqlWhere = new ArrayList<>();
    	DBConnection db = new DBConnection();
    	
        String sql = "SELECT ";
        
        // TOP applies only to value lists, not to aggregates, and is left out on Oracle. If the
        // engine check fails, no limit is added.
        if (para.getMaxResults() != null && !isFunction) {
        	try {
        		if (!db.isOracle())
        			sql += " TOP " + para.getMaxResults() + " ";
        	}
        	catch (Exception ignored) {}
        }
        
        // The function name must be a plain identifier, for example SUM or COUNT, and it wraps the
        // column chosen below.
        if (isFunction)
        	sql += requireSqlIdentifier(para.getAggregateFunction()) + "(";
        
        String tableName;
        String matchField;
        
        if (!TextUtils.isBlank(para.getKeyName())) {
        	// Table-organised masks read the field as a lower-cased column of keywording_<maskId>.
        	// Other masks read objkeys, using the numeric column for SUM and AVG and the text
        	// column otherwise.
        	if (isTableOrg) {
        		dbColName = requireSqlIdentifier(para.getKeyName()).toLowerCase();
        		tableName = "keywording_" + maskId + " kw";
        		matchField = "kw.parentid";
        	}
        	else {
        		// SUM and AVG need the number of the value
        		dbColName = isFunction && para.getAggregateFunction().matches("(?i)SUM|AVG") ? "okx.okeydouble" : "okx.okeydata";
            	tableName = "objkeys okx";
            	matchField = "okx.parentid";        		
        	}
        }
        else {
        	// Without a key name, the object ids of objekte are selected.
        	dbColName = "obj.objid";
        	tableName = "objekte obj";
        	matchField = "";
        }
        
        sql += dbColName;
        
        if (isFunction)
        	sql += ")";
        
        sql += " FROM " + tableName;
        
        boolean isJoined = false;
        
        // Any source other than objekte is joined to it on parentid. From then on, filters are
        // appended to the join condition instead of the WHERE list.
        if (!sql.endsWith("objekte obj")) {
        	sql += " INNER JOIN objekte obj ON obj.objid = " + matchField;
        	isJoined = true;
        }

        // Example: mask id 42, key AMOUNT, function SUM and deleted objects excluded give SELECT
        // SUM(okx.okeydouble) FROM objkeys okx INNER JOIN objekte obj ON obj.objid = okx.parentid
        // AND obj.objstatus = 0 AND obj.objmask = 42 WHERE okx.okeyname = 'AMOUNT'.
        if ((maskId != null && !isTableOrg) || !para.isIncludeDeleted()) {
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
        	// For table-organised masks each criterion becomes a WHERE condition on its column.
        	// Single quotes are doubled, and * becomes %, which switches = to LIKE.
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
        		// Each criterion key gets its own objkeys join, named obk0, obk1 and so on.
        		int keyIndex = 0;
        		
        		for (Map.Entry<String, Object> entry : para.getCriteria().entrySet()) {
        			String alias = "obk" + keyIndex;
        			Object obj = entry.getValue();
        			ArrayList<Object> vals = new ArrayList<>();
        			String joinType = null;
        			
        			if (obj instanceof Object[])
        				vals.addAll(Arrays.asList((Object[])obj));
        			else if (obj instanceof List)
        				vals.addAll((List<?>)obj);
        			else
        				vals.add(obj);
        			
        			int idx = 0;
        			boolean outerJoin = false;
        			// the values of a key are alternatives on its one join
        			ArrayList<String> orConds = new ArrayList<>();
        			
	        		for (Object val : vals) {
	        			String data = val != null ? val.toString() : null;
	        			String oper = " = ";
	        			
	        			// A single non-blank value joins with INNER JOIN and carries its test in
	        			// the join. Several values, or a null or blank one, use LEFT OUTER JOIN
	        			// with the tests ORed in WHERE. Example: {STATUS: "open"} gives INNER JOIN
	        			// objkeys obk0 ON obk0.okeyname = 'STATUS' AND obk0.parentid = obj.objid
	        			// AND obk0.okeydata = 'open'.
	        			if (!TextUtils.isBlank(data)) {
	        				if (idx == 0 && vals.size() == 1)
	        					joinType = " INNER JOIN ";
	        				data = data.replaceAll("'",  "''").replaceAll("\\*", "%");
	        			}
	        			
	        			if (data != null) {
		        			if (data.contains("%")) {
		        				// A leading ! negates the test: with a wildcard it becomes NOT
		        				// LIKE, otherwise <>. Example: "!A*" gives NOT LIKE 'A%'.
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
	        			
	        			if (idx++ == 0)
	        				sql += joinType + " objkeys " + alias + " ON " + alias + ".okeyname = '" + entry.getKey().replaceAll("'", "''") + "' " +
	                              "AND " + alias + ".parentid = obj.objid ";
	        			
	        			if (!outerJoin)
	        				sql += "AND " + alias + ".okeydata " + oper + "'" + data + "'";
	        			else {
	        				// A null value matches objects without the field. Example: {CODE:
	        				// [null, "X"]} gives (obk0.okeydata IS NULL OR obk0.okeydata = 'X').
	        				if (data == null)
	        					orConds.add(alias + ".okeydata IS NULL");
	        				else
	        					orConds.add(alias + ".okeydata " + oper + "'" + data + "'");	        					
	        			}
	        		}
	        		
	        		if (!orConds.isEmpty())
	        			sqlWhere.add("(" + String.join(" OR ", orConds) + ")");
	        		
	        		keyIndex++;
        		}   
        	}
        }
        
        // The field name filter for objkeys is added last, with its quotes doubled.
        if (!isTableOrg && !TextUtils.isBlank(para.getKeyName()))
        	sqlWhere.add("okx.okeyname = '" + para.getKeyName().replaceAll("'", "''") + "'");
        
        if (para.getMinObjectId() != null)
        	sqlWhere.add("obj.objid >= " + para.getMinObjectId());

        if (para.getMaxObjectId() != null)
        	sqlWhere.add("obj.objid <= " + para.getMaxObjectId());
        
        // A template name limits results to objects with an active or finished workflow from that
        // template, using the rows with node id 0; an unknown template throws.
        if (!TextUtils.isBlank(para.getWorkflowTemplateName())) {
        	WFDiagramZ wfz = new WFDiagramZ(1L);
        	try {
        		WFDiagram diag = ixConn.ix().checkoutWorkFlow(para.getWorkflowTemplateName(), WFTypeC.TEMPLATE, wfz, LockC.NO);
        		sql += " LEFT OUTER JOIN workflowactivedoc wad ON wad.wf_eloobjid = obj.objid AND wad.wf_nodeid = 0 AND wad.wf_template = " + diag.getId();
        		sql += " LEFT OUTER JOIN workflowcompletiondoc wcd ON wcd.wf_eloobjid = obj.objid AND wcd.wf_nodeid = 0 AND wcd.wf_template = " + diag.getId();
        		sqlWhere.add("(wad.wf_eloobjid IS NOT NULL OR wcd.wf_eloobjid IS NOT NULL)");
        	}
        	catch(Exception ex) {
        		throw new RemoteException ("Invalid workflow template " + para.getWorkflowTemplateName());
        	}
        }
        
        if (sqlWhere.size() > 0)
        	sql += " WHERE " + String.join(" AND ", sqlWhere.toArray(new String[] {}));

        // Value lists are grouped by the column, so each value appears once; object id lists and
        // aggregates are not grouped.
        if (!isFunction && !dbColName.equalsIgnoreCase("obj.objid"))
        	sql += " GROUP BY " + dbColName;
        
        resp.setSqlString(sql);
        
        try {
        	// Only the first column of each row is returned, as text. SQL errors are reported in
        	// the response instead of thrown.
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

    /**
     * Throws the given throwable unchanged without declaring it, so a RemoteException stays a RemoteException.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is unchecked, and T is inferred as RuntimeException at the call sites, so
        // callers need not declare the checked types. The RuntimeException return type lets them
        // write throw sneakyThrow(x), so the compiler sees that branch end.
        throw (T) t;
    }

    private static String requireSqlIdentifier(String name) throws RemoteException {
    	// Allows only a letter or underscore followed by letters, digits or underscores. Example:
    	// wf_name passes, while o.objshort, an empty name or null throw.
    	if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*"))
    		throw new RemoteException("Invalid identifier " + name);
    	return name;
    }

    /** Whether the calling user is an administrator: flag bit 1 marks one, as in onBeforeLogin. */
    private static boolean isAdmin(IXServerEventsContext ec) {
    	return ec != null && ec.getUser() != null && (ec.getUser().getFlags() & 1) == 1;
    }


	public String RF_SWXTools_OSGI_getFunctionNames(IXServerEventsContext ec, String args) throws RemoteException
	{
		SimpleListResult r = new SimpleListResult();
		
		// Unlike getFunctions, this takes every name starting with RF_ and adds the Java return
		// type name, such as java.lang.String for the JSON functions.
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
		// The whole eloixopt map is read with the admin connection. The instance-specific key is
		// tried before the [_ALL] one, so an instance setting wins; example: instance X looks for
		// [X]osgiPluginDirectories first.
		KeyValue [] kv = ixConn.ix().checkoutMap("eloixopt", null, null, LockC.NO).getItems();
		String allInstance = "[_ALL]";
		String ixInstance = "[" + GlobalValues.IndexServerInstanceName + "]";
		
		if (kv.length > 0)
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
			// The option may list several folders separated by semicolons. The first folder with a
			// match ends the search and is stored in detail; otherwise detail holds the whole
			// option text.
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
							// A JAR matches on its exact file name or on the plugin name followed
							// by an underscore, ignoring case. Example: name "helper" matches
							// helper_b.jar but neither helper.jar nor helperx.jar, while name
							// "helper.jar" matches helper.jar.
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
		else if (!isAdmin(ec))
		{
			res.setMessage("Only an administrator may update plugin JAR files");
		}
		else
		{
			if (log.isInfoEnabled())
				log.info("Plugin update called for jar " + jarName);

			String searchName = jarName;
			// The name is cut at its first underscore to find the installed JAR. Example:
			// helper_b.jar searches for helper and so finds helper_a.jar.
			if (searchName.contains("_"))
			{
				searchName = searchName.split("\\_")[0];
			}

			PluginParameters p = new PluginParameters();
			p.setName(searchName);
			
			SimpleListResult listResult = SimpleListResult.fromJson(RF_SWXTools_OSGI_getPluginJARNames(ec, p.toJson()));

			File targetFile = null;
			// Only a single match is overwritten in place, keeping the installed file name. No
			// match leaves success false without a message, and several matches are refused.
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
			// The service account and its password are read from eloixopt, and the password is
			// decrypted. The new connection logs in with them on behalf of the current user from
			// the given computer.
			KeyValue [] ixOpt = activator.getIxConnectAdmin().ix().checkoutMap("eloixopt", null, null, LockC.NO).getItems();

			connFactory = new IXConnFactory(ixUrl, appName, apiVersion);
			
			final String currentUserName = ixConn.getUserName();
			final String adminUserName = GlobalValues.getIxOpt("ixEloAccount", ixOpt);
			final String adminPassword = Tools.decryptPassword(GlobalValues.getIxOpt("ixEloPwd", ixOpt));
			final String computerName = p.getComputerName();
			
			boolean emptyUser = Tools.isEmptyString(adminUserName);
			boolean emptyPwd = Tools.isEmptyString(adminPassword);
			boolean emptyComputer = Tools.isEmptyString(computerName);

			// All three values must be non-empty; otherwise the message lists which of them are
			// empty and no connection is made.
			if (!emptyUser && !emptyPwd && !emptyComputer)
			{
				if (log.isInfoEnabled())
					log.info("Processing clone ticket request for " + computerName + " / " + currentUserName);
				
				clonedConnection = connFactory.create(adminUserName, adminPassword, computerName, currentUserName);
				ticket = clonedConnection.getLoginResult().getClientInfo().getTicket();
				
				// release the internal bclient of the cloned connection to avoid expiring sessions
				try
				{
					// Reflection reaches the private bclient field. If it is missing or
					// inaccessible, only a warning is logged and the ticket is still returned.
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
			// The factory is released in every case, and failures in the login itself propagate to
			// the caller.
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
		
		// Without a full name, the folder is named from the prefix (default EXPORT), an underscore
		// and a timestamp in yyyyMMdd_HHmmss, or in the affix pattern when that pattern is valid.
		// Example: prefix BATCH gives BATCH_ followed by the formatted time.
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
		// With appendUserName, the caller's name is added after an underscore, giving BATCH_, the
		// time, another underscore and the user name.
		if (bp.isAppendUserName())
		{
			if (!folderName.endsWith("_"))
				folderName += "_";
			
			folderName += ixConn.getUserName();
		}
		
		// The folder is created with the caller's connection, so the caller needs rights on the
		// parent.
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
				// Each object id is referenced into the new folder, which is addressed by its
				// GUID.
				ixConn.ix().refSord(null, newGuid, objId, -1);
			}
		}
		catch(Exception ex)
		{
			if (log.isErrorEnabled())
				log.error("Error creating batch folder contents: ", ex);
			
			// If filling fails, the new folder is deleted again and the original exception is
			// rethrown, so no half-filled folder stays behind.
			if (newId > 0)
			{
				DeleteOptions dopt = new DeleteOptions();
				ixConn.ix().deleteSord(Integer.toString(sord.getParentId()), Integer.toString(newId), LockC.NO, dopt);
			}
			throw ex;
		}
		
		// The reply text carries the new folder's GUID under objId.
		return "{ " + "objId: \"" + newGuid + "\"" + " }";
	}
	
	/**
	 * Returns a list with JSON function parameter samples for the function
	 * named in args.
	 */
	public String RF_SWXTools_OSGI_getFunctionParameterSamples(IXServerEventsContext ec, String args) throws RemoteException
	{
		SimpleListResult slr = new SimpleListResult();
		
		// Samples exist only for the AS host function and for findSords; other names return an
		// empty list.
		if (args.equalsIgnoreCase("RF_SWXTools_OSGI_callPowerShellASHost"))
		{
			slr.getResult().add(new PowerShellASParameters());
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
		// isJsonRequest decides the form of the answer: JSON requests get a SimpleResult, others
		// the plain stage name.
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
		boolean isProduction = this.stagesConfig.isProductionStage();
		boolean json = JsonUtils.isJsonRequest(args);
		
		if (isProduction)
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
		boolean isDevelopment = this.stagesConfig.isDevelopmentStage();
		boolean json = JsonUtils.isJsonRequest(args);
		
		if (isDevelopment)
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
		UserInfo userInfo = null;
		
		try
		{
			IXConnection ixConnection = activator.getIxConnect(ec);
			// args may be a user name or an id; UserNameOrId normalises it for the checkout.
			UserNameOrId nameOrId = UserNameOrId.fromString(args);
			parsedId = nameOrId.toString();
			
			// The user is checked out with a lock and then cloned. The clone is changed and
			// checked in, so the lock must be given back on every path.
			userInfo = ixConnection.ix().checkoutUser(parsedId, CheckoutUsersC.BY_IDS_RAW, LockC.YES);
			userInfo = UserUtils.cloneUser(userInfo);
		
			// The history snapshot is taken before anything changes. When an output folder is
			// configured, it is saved there first and replaced by an error file if locking fails.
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
				
				// Deletes the user's row in the directory properties table; the database prefix
				// follows the same .. rule as getWorkflows_Internal.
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
			
			// Checkin with WRITE stores the cloned user data and releases the checkout lock.
			ixConnection.ix().checkinUser(userInfo, CheckinUsersC.WRITE, LockC.YES);			
		}
		catch(Exception ex)
		{
			if (log.isErrorEnabled())
				log.error("Error locking user " + parsedId + " --> ", ex);
			
			sr.setCode(ResponseCode.Error);
			sr.setExceptionText(ex.getMessage());	

			if (userInfo != null)
			{
				// release the lock of the checkout, the user stays as it was
				try
				{
					activator.getIxConnect(ec).ix().checkinUser(userInfo, CheckinUsersC.NOTHING, LockC.YES);
				}
				catch (Exception unlockEx)
				{
					if (log.isErrorEnabled())
						log.error("Error unlocking user " + parsedId + " --> ", unlockEx);
				}
			}

			// A saved history file is replaced by one with .err appended that holds the exception
			// message, so the output folder shows which attempts failed.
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


	public String RF_SWXTools_OSGI_getFileCacheEntries(IXServerEventsContext ec, String args) throws RemoteException {
		SimpleListResult slr = new SimpleListResult();
		for(FileCacheEntry fce : fileCache.getEntries()) {
			HashMap<String,Object> obj = new HashMap<String,Object>();
			obj.put("name", fce.getName());
			obj.put("lastModified", fce.getLastModified());
			// Entries without data report size -1; lastModified is passed through as the cache
			// holds it.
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
		// Only a plain string name is accepted. A missing entry or any other argument type returns
		// null instead of an error.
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
				// Pairs with other types are skipped without being counted. Example: [name, bytes,
				// 5, bytes] updates one entry and returns 1.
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
		// Without a userName parameter, null is passed to testRoles.
		if( paraMap.containsKey("userName")) {
			userName = paraMap.getString("userName");
		}
		// Without a functionalRoles settings file, or when it does not convert, the answer is an
		// empty JSON list.
		if( cache.hasFile("functionalRoles") ) {
			FunctionalRoleFile roleFile = cache.getFiles().get("functionalRoles").convertTo(FunctionalRoleFile.class);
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
			FunctionalRoleFile roleFile = cache.getFiles().get("functionalRoles").convertTo(FunctionalRoleFile.class);
			if( roleFile != null ) {
				if( roleName != null ) {
					IXConnection ixConnection = activator.getIxConnect(ec);
					ELOFunctionalRoleValidator val = new ELOFunctionalRoleValidator(ixConnection);
					FunctionalRoleTestResult res = val.testRoles(roleFile.getFunctionalRoles(), userName);
					// The role name is compared, ignoring case, with the roles the validator
					// reports for the user; any problem along the way answers false.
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
					log.info("Parsing function args as JSON " + args);
				}
				map = SimpleParameterMap.fromArgs(args);
				isJsonInput = true;
			} else {
				if( log.isInfoEnabled() ) {
					log.info("Parsing function args as string [" + args + "]");
				}	
				// Plain text is split at the first |. Example: "123|456" gives parentId 123 and
				// objectId 456, and "123" alone gives only parentId.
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
				slr.setExceptionText("Request must be JSON or text and at least contain the parameter parentId (" + map.size() + ")");				
			} else {
				String parentId = map.getString("parentId");
				// Without objectId, all relation timestamps under the parent are listed. With it,
				// one timestamp is returned: inside a JSON list for JSON input and as bare text
				// otherwise.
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
		// JSON input supplies userName; any other non-empty text is itself the user name, and
		// empty input passes null to the helper.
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
		return "test";
	}
	public String RF_SWXTools_OSGI_createSchema(IXServerEventsContext ec, String args) throws RemoteException {
		try(DBHelper dbHelper = new DBHelper(ec, null, activator, getDBEngine())) {
			SimpleResult sr = new SimpleResult();
			try {
				// args is handed to createSchema unchanged, and errors become an Error code.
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
		CopyDocFilesParameters para = CopyDocFilesParameters.fromJson(args);
		// Both docPath and targetPath are required. The doc path is the name of a storage path,
		// matched ignoring case against the repository's stores.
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
					sr.setExceptionText("Doc path " + para.getDocPath() + " does not have a directory");
					sr.setCode(ResponseCode.Error);
				}
			} else {
				sr.setExceptionText("Doc path " + para.getDocPath() + " not found in repository");
				sr.setCode(ResponseCode.Error);
			}
		} else {
			sr.setExceptionText("No doc path or target path provided (docPath, targetPath)");
			sr.setCode(ResponseCode.Error);
		}
		return sr.toJson(false);
	}

}
