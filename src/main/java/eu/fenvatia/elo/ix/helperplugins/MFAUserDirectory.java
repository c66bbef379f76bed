/*
 * Acts as an Index Server user directory plugin. For each login it decides whether it is
 * responsible, may run a multi-factor check against an MFA server, and looks the account up in
 * Active Directory over LDAP. It then creates or updates the matching ELO user with the AD account
 * name, e-mail and mapped groups. initialize must run first: it loads plugins.json and
 * mfaConfig.json, reads the LDAP config, registers the services and resolves the group IDs that
 * authenticate relies on. configure(LdapConfig) can replace the LDAP config at runtime, and
 * authenticate reads it on every call.
 */
package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import de.elo.ix.client.CheckinUsersC;
import de.elo.ix.client.CheckinUsersZ;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.ldap.Domain;
import de.elo.ix.client.ldap.LdapConfig;
import de.elo.ix.client.ldap.LdapUserDirectoryConfig;
import de.elo.ix.client.plugin.ConfigurePlugin;
import de.elo.ix.client.plugin.InitializePlugin;
import de.elo.ix.client.plugin.PluginActivator;
import de.elo.ix.client.plugin.UserDirectory;
import de.elo.utils.sec.DesEncryption;

import eu.fenvatia.elo.ix.helperplugins.clients.MFAServerClient;
import eu.fenvatia.elo.ix.helperplugins.config.MFAConfig;
import eu.fenvatia.elo.ix.helperplugins.config.SWXPluginsConfig;
import eu.fenvatia.elo.ix.helperplugins.structures.MFAAuthResult;
import eu.fenvatia.elo.ix.helperplugins.utils.JsonUtils;
import eu.fenvatia.net.adsi.ADSIConnection;
import eu.fenvatia.net.adsi.ADSIGroupMembership;
import eu.fenvatia.net.adsi.ADSISyncConfig;
import eu.fenvatia.net.adsi.ADSIUserInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds configuration that initialize fills once and that configure(LdapConfig) may later swap;
 * when enabled, the instance is registered with the activator under three service interfaces.
 */
public class MFAUserDirectory implements UserDirectory, InitializePlugin, ConfigurePlugin, LdapUserDirectoryConfig {

    private static Logger log = LoggerFactory.getLogger(MFAUserDirectory.class);

    /**
     * Supplies the admin Index Server connection used for every user lookup and checkin, and the
     * service registration done in initialize.
     */
    private PluginActivator act;

    /**
     * Null until initialize finds an LDAP configuration with the user directory enabled; while it
     * is null, authenticate only returns the not-responsible marker.
     */
    private LDAPConfigResult ldapConfig;

    /**
     * Null when no mfaConfig.json exists; a file that fails to parse leaves a default MFAConfig
     * instead. MFA is applied only when this is non-null and isEnabled returns true.
     */
    private MFAConfig mfaConfig;

    private SWXPluginsConfig pluginsConfig;

    /**
     * Numeric IDs of those not-responsible entries that turned out to be groups; filled in
     * initialize and matched by isInternalUser against a user's group list.
     */
    private ArrayList<Integer> notResponsibleForGroupIds = new ArrayList<Integer>();

    /**
     * Numeric ID of the force-MFA group, or null when none is configured or its lookup failed;
     * while it is null, authenticate skips the group test.
     */
    private Integer forceMFAGroupId = null;

    /**
     * Becomes true only in the branch of initialize that registers the services.
     */
    private boolean enabled = false;

    public MFAUserDirectory(PluginActivator act) {
        this.act = act;
    }

    /**
     * Decides whether a login bypasses AD processing. Null or empty names count as internal.
     * Otherwise the configured not-responsible list is matched, ignoring case, first against the
     * raw name, then against the ELO user's GUID and numeric ID, then the user's groups against
     * notResponsibleForGroupIds. Example: a list entry "42" matches the user with ID 42 even when
     * that user logs in by name.
     */
    private boolean isInternalUser(String userName) {

        boolean ret = false;
        ArrayList<String> allInternalUserIds = new ArrayList<String>();

        if (userName == null || userName.length() <= 0) {
            ret = true;
        } else {

            // Relies on ldapConfig being non-null, which authenticate checks before it calls here.
            allInternalUserIds.addAll(ldapConfig.getLdapConfig().getNotResponsibleForUserOrGroupIds());

            for (String userId : allInternalUserIds) {
                if (userId.equalsIgnoreCase(userName)) {
                    ret = true;
                    break;
                }
            }

            if(!ret) {
                // Reached only when the plain name did not match, so the Index Server is queried
                // just for names that may still match by GUID, ID or group.
                IXConnection ixConn = act.getIxConnectAdmin();

                try {
                    // Any failure here, such as an unknown user, ends in the empty catch with ret
                    // still false, so unknown users are treated as directory users.
                    UserInfo uinfo = ixConn.ix().checkoutUser(userName, CheckoutUsersC.BY_IDS, LockC.NO);

                    for (String userId : allInternalUserIds) {
                        if (uinfo.getGuid().equalsIgnoreCase(userId)
                                || Integer.toString(uinfo.getId()).equalsIgnoreCase(userId)) {
                            ret = true;
                            break;
                        }
                    }

                    if (!ret) {
                        // Group membership counts only for entries that initialize resolved to
                        // groups.
                        for (Integer groupId : uinfo.getGroupList()) {
                            if (this.notResponsibleForGroupIds.contains(groupId)) {
                                ret = true;
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                }

            }
        }

        return ret;
    }

    private Domain getDomainByUserOrConfig(String userName) {

        Domain ret = null;
        String domain = null;

        // The backslash is tested before the at sign, so a name containing both is split at the
        // backslash.
        if (userName.contains("\\")) {
            domain = userName.substring(0, userName.indexOf("\\"));
        } else if (userName.contains("@")) {
            domain = userName.substring(userName.indexOf("@") + 1);
        } else if(this.ldapConfig.getLdapConfig().getDomains().size() == 1) {
            ret = this.ldapConfig.getLdapConfig().getDomains().get(0);
        }

        // ret is already set only in the single-domain case, which skips this search.
        if (ret == null && domain != null) {
            for (Domain d : this.ldapConfig.getLdapConfig().getDomains()) {
                if (d.getName().equalsIgnoreCase(domain) || d.getDomainPrefix().equalsIgnoreCase(domain)) {
                    ret = d;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Looks up a user in AD through the domain's technical account rather than the user's own
     * password. Returns null when no domain is found and USERDNSDOMAIN is unset. Throws when the
     * domain has no technical user name or when the directory query fails.
     */
    public ADSIUserInfo getADSIUserInfo(String userName) throws Exception {

        ADSIUserInfo userInfo = null;

        Domain domain = getDomainByUserOrConfig(userName);

        if (domain == null) {
            // Falls back to the DNS domain from the process environment, wrapped in a Domain with
            // only its name set.
            if(System.getenv("USERDNSDOMAIN") != null) {
                domain = new Domain();
                domain.setName(System.getenv("USERDNSDOMAIN"));
            }
        }

        if (domain != null) {

            String ldapUserName = domain.getDefaultUserName();
            String ldapPassword = domain.getDefaultUserPasswordEncr();
            String ldapUrl = domain.getServers().isEmpty() ? "ldap://" + domain.getName() : domain.getServers().get(0).getLdapUrl();

            if (ldapUserName != null && ldapUserName.length() > 0) {

                // Decrypts stored passwords marked as encrypted; a decryption failure is swallowed
                // and the stored value is passed on as is.
                if (DesEncryption.isEncrypted(ldapPassword) == true) {
                    try {
                        DesEncryption des = new DesEncryption();
                        ldapPassword = des.decrypt(ldapPassword);
                    } catch (Exception ex) {
                    }
                }

                try {
                    ADSIConnection adsiConnection = new ADSIConnection(ldapUrl, ldapUserName, ldapPassword);

                    if (log.isInfoEnabled()) {
                        log.info("Before checking naming context");
                    }

                    // The naming context is checked before the user query, so connection problems
                    // surface as exceptions before any lookup.
                    adsiConnection.checkNamingContext();

                    if (log.isInfoEnabled()) {
                        log.info("Getting user info for " + userName);
                    }

                    userInfo = adsiConnection.getUserInfo(userName, null, domain.getGroupSearchDNList());

                } catch (Exception ex) {
                    throw ex;
                }
            }
            else {
                throw new Exception("No technical user provided for domain " + domain.getName());
            }
        }

        return userInfo;
    }

    /**
     *
     * Authenticate a user via LDAP service. Behavior depends on service
     * configuration
     *
     * @see de.elo.ix.client.plugin.UserDirectory#authenticate(String, String,
     * String)
     */

    @Override
    public UserInfo authenticate(String loginName, String password, String runAsName) throws RemoteException {

        // Starts as the not-responsible marker. It is also the result when ldapConfig is null,
        // when the user is internal, or when no domain can be determined.
        UserInfo ret = NOT_RESPONSIBLE_FOR_AUTHENTICATION;

        // Used only in log lines, including the timing line at the end.
        String displayName = "(loginName := " + loginName + ") / runAsName := (" + runAsName + ")";
        long startTime = System.currentTimeMillis();

        if (this.ldapConfig != null) {

            try {

                if (log.isInfoEnabled()) {
                    log.info("MFAUserDirectory::authenticate called for " + displayName);
                }

                boolean isMFAUser = false;
                boolean isDeviceIdInPassword = false;
                boolean isForcedMFAUser = false;

                if (this.mfaConfig != null) {
                    // A password carries a device id when it starts with the configured user
                    // prefix, ignoring case, and contains an at sign. With prefix "dev",
                    // "DEV123@secret" qualifies and "dev123" does not.
                    isDeviceIdInPassword = (password != null && this.mfaConfig.getUserPrefix().toLowerCase() != null)
                            ? (password.toLowerCase().startsWith(this.mfaConfig.getUserPrefix().toLowerCase())
                            && password.contains("@"))
                            : false;
                }

                IXConnection ixConn = act.getIxConnectAdmin();

                // Force-MFA membership is tested only when no device id was given and initialize
                // resolved the group ID.
                if (!isDeviceIdInPassword && this.forceMFAGroupId != null) {

                    UserInfo userInfo;
                    try {
                        userInfo = ixConn.ix().checkoutUser(loginName, CheckoutUsersC.BY_IDS, LockC.NO);
                    } catch (Exception e) {
                        //a user not yet in the system is in no group
                        userInfo = null;
                    }
                    // An unknown user iterates an empty array, so isForcedMFAUser stays false.
                    for (int groupId : (userInfo != null) ? userInfo.getGroupList() : new int[0]) {
                        if (groupId == this.forceMFAGroupId.intValue()) {

                            if (log.isInfoEnabled()) {
                                log.info("Forcing MFA for user login " + userInfo.getName());
                            }

                            isForcedMFAUser = true;

                            // For forced users the login name becomes user property 0, which the
                            // sync below fills with the AD sAMAccountName, so the MFA server and
                            // AD both see the AD name.
                            if (userInfo.getUserProps() != null && userInfo.getUserProps()[0] != null) {
                                loginName = userInfo.getUserProps()[0];
                            }

                            break;
                        }
                    }
                }

                boolean isLocalSiteAddress = false;

                String ipAddress = null;

                try {
                    ipAddress = RequestResponseHelper.getClientIpAddress();

                    if (ipAddress != null && ipAddress.contains(":")) {
                        ipAddress = ipAddress.split(Pattern.quote(":"))[0];
                    }

                    if (!TextUtils.isEmpty(ipAddress)) {

                        InetAddress addr = InetAddress.getByName(ipAddress);
                        // Only site-local addresses such as 10.x, 172.16 to 172.31.x and 192.168.x
                        // count as local; loopback and public addresses do not.
                        isLocalSiteAddress = addr.isSiteLocalAddress();
                    }
                } catch (Exception ex) {
                    //just ignore errors here. we assume non-local requests
                }

                if (log.isInfoEnabled()) {
                    if (ipAddress != null && ipAddress.length() > 0) {
                        if (log.isInfoEnabled()) {
                            log.info("Login request detected from IP " + ipAddress + " (" + isLocalSiteAddress + ")");
                        }
                    }
                }

                // MFA runs when it is enabled and either the password carries a device id, the
                // user is in the force-MFA group, or the request does not come from a site-local
                // address. A plain-password login from the internal network skips it.
                if (this.mfaConfig != null && this.mfaConfig.isEnabled()
                        && (isDeviceIdInPassword || isForcedMFAUser || !isLocalSiteAddress)) {
                    //if the password carries a device id, split it into device id and mfa password

                    String deviceId = null;
                    String mfaPassword = null;

                    if (isDeviceIdInPassword) {
                        // deviceId is the text before the first at sign; mfaPassword is the second
                        // at-sign-separated piece.
                        deviceId = password.split(Pattern.quote("@"))[0];
                        mfaPassword = password.split(Pattern.quote("@"))[1];

                        if (log.isInfoEnabled()) {
                            log.info("Device-Id: " + deviceId);
                        }

                        // isMFAUser is set only for device-id logins. Later it requires the
                        // domain's technical user for the AD step.
                        isMFAUser = true;
                    }

                    if (log.isInfoEnabled()) {
                        log.info("Processing MFA user " + loginName + ", DeviceId := " + deviceId);
                    }

                    //build the mfa session id from login name and client ip

                    String sessionId = null;

                    if (ipAddress == null) {
                        sessionId = loginName + "_UNKNOWNIP_" + UUID.randomUUID().toString();

                        if (log.isWarnEnabled()) {
                            log.warn("Cannot determine client IP address for MFA login. Using random GUID");
                        }
                    }
                    else {
                        sessionId = loginName + "_" + ipAddress;
                    }

                    if (log.isInfoEnabled()) {
                        log.info("MFA-Session-Id: " + sessionId);
                    }

                    try {
                        MFAServerClient serverClient = new MFAServerClient(this.mfaConfig);

                        // Device-id logins authenticate the device; other MFA logins authenticate
                        // the login name with a null MFA password.
                        String loginUser = (deviceId != null) ? deviceId : loginName;

                        MFAAuthResult authResult = serverClient.authMFADeviceOrUser(loginUser, mfaPassword, sessionId, ipAddress);

                        // Any result code containing "OK" counts as success; any other code ends
                        // the call with a RemoteException carrying that code.
                        if (authResult.getCode().contains("OK")) {

                            if (authResult.getDeviceResult() != null) {
                                // A device result supplies the domain user the device belongs to,
                                // and that user replaces the login name for the rest of the call.
                                loginName = authResult.getDeviceResult().getDomainUser();
                            }

                            if (deviceId != null) {
                                // For device logins the resolved domain user also becomes the
                                // run-as user, so isRunAs is true below.
                                runAsName = loginName;
                            }

                            if (log.isInfoEnabled()) {
                                log.info("MFA Login Successful (" + authResult.getCode() + "). Get Login name " + loginName);
                            }
                        }
                        else {
                            throw new RemoteException("invalid mfa result: " + authResult.getCode());
                        }

                    } catch (Exception ex) {
                        // Non-remote failures such as client errors are wrapped, so only
                        // RemoteException leaves this block; the outer catch logs and rethrows it.
                        if (ex instanceof RemoteException) {
                            throw (RemoteException) ex;
                        } else {
                            throw new RemoteException(ex.getMessage());
                        }
                    }

                }

                boolean isRunAs = (runAsName != null && (runAsName.length() > 0)) ? true : false;

                // Internal status is judged on the run-as user when one is given, otherwise on the
                // login user. internalLoginUser separately records whether the login user itself
                // is internal, which decides impersonation below.
                boolean internalUser = (isRunAs) ? isInternalUser(runAsName) : isInternalUser(loginName);
                boolean internalLoginUser = isInternalUser(loginName);

                if (log.isDebugEnabled()) {
                    log.debug("RunAs-Flag:" + isRunAs);
                    log.debug("Internal-User-Flag:" + internalUser);
                }

                // Internal users skip all AD and sync work, and the call returns the
                // not-responsible marker.
                if (!internalUser) {

                    // Domain selection uses the login name, which MFA may already have replaced
                    // with the domain user.
                    Domain domain = getDomainByUserOrConfig(loginName);

                    if (domain == null) {
                        if(System.getenv("USERDNSDOMAIN") != null) {
                            domain = new Domain();
                            domain.setName(System.getenv("USERDNSDOMAIN"));
                        }
                    }

                    if (domain != null) {

                        // By default AD is accessed with the login name and password exactly as
                        // given.
                        String ldapUserName = loginName;
                        String ldapPassword = password;

                        //check if we want to authenticate against ldap
                        //this is depending on the presence of a defined
                        //domain-user
                        boolean hasTechnicalUser = (domain.getDefaultUserName() != null
                                && domain.getDefaultUserName().length() > 0);
                        boolean createNewUsers = this.ldapConfig.getLdapConfig().isCreateNewUser();

                        if (log.isDebugEnabled()) {
                            log.debug("Has-Technical-User: " + hasTechnicalUser);
                        }

                        // Two cases need the technical user: an internal login user acting as
                        // someone else, and a device-id MFA login. Without a technical user both
                        // end in a RemoteException. With one, AD is accessed with its name and
                        // decrypted password. All other cases keep the login credentials.
                        if ((internalLoginUser && !hasTechnicalUser && isRunAs) || (isMFAUser && !hasTechnicalUser)) {

                            if (isMFAUser) {
                                throw new RemoteException("User MFA user " + loginName + " cannot be authenticated without a technical user");
                            }
                            else {
                                throw new RemoteException("User " + loginName + " cannot be used for impersonating LDAP user " + runAsName + " without a technical user");
                            }
                        } else if ((internalLoginUser && hasTechnicalUser && isRunAs) || (isMFAUser && hasTechnicalUser)) {

                            if (log.isInfoEnabled()) {
                                if (isMFAUser) {
                                    log.info("Using technical user " + domain.getDefaultUserName()
                                            + " to validate MFA User");
                                } else {
                                    log.info("Using technical user " + domain.getDefaultUserName()
                                            + " to check for runas user");
                                }
                            }

                            ldapUserName = domain.getDefaultUserName();
                            ldapPassword = domain.getDefaultUserPasswordEncr();

                            // Same decryption as in getADSIUserInfo; on failure the stored value
                            // is kept.
                            if (DesEncryption.isEncrypted(ldapPassword) == true) {
                                try {
                                    DesEncryption des = new DesEncryption();
                                    ldapPassword = des.decrypt(ldapPassword);
                                } catch (Exception ex) {
                                }
                            }

                            if (log.isDebugEnabled()) {
                                log.debug("Technical password resolved");
                            }
                        }

                        //without a run-as user, look up the LDAP login user itself
                        if (runAsName == null || runAsName.length() == 0) {
                            runAsName = ldapUserName;
                        }

                        String ldapUrl = domain.getServers().isEmpty() ? "ldap://" + domain.getName() : domain.getServers().get(0).getLdapUrl();

                        try {
                            //first check if the user is already
                            //a configured ELO-User

                            try {
                                // If runAsName is a known ELO user, its property 0 holds the AD
                                // account name from an earlier sync and replaces runAsName; for
                                // non-run-as logins it also becomes the bind name. Example: ELO
                                // user "Sales User" with property 0 "salesu" is searched as
                                // "salesu". A lookup failure is ignored.
                                ret = ixConn.ix().checkoutUser(runAsName, CheckoutUsersC.BY_IDS, LockC.NO);

                                if (ret.getUserProps()[0] != null && ret.getUserProps()[0].length() > 0) {
                                    runAsName = ret.getUserProps()[0];

                                    if (!isRunAs) {
                                        ldapUserName = runAsName;
                                    }
                                }

                            } catch (Exception e) {
                            }

                            if(!(ldapUserName.contains("@") || ldapUserName.contains("\\"))) {
                                ldapUserName += "@" + domain.getName().toLowerCase();
                            }


                            if (log.isInfoEnabled()) {
                                log.info("Opening AD connection with " + ldapUserName + ", " + ldapUrl);
                            }

                            ADSIUserInfo userInfo = null;

                            try {
                                ADSIConnection adsiConnection = new ADSIConnection(ldapUrl, ldapUserName, ldapPassword);

                                if (log.isInfoEnabled()) {
                                    log.info("Before checking naming context");
                                }

                                adsiConnection.checkNamingContext();

                                if (log.isInfoEnabled()) {
                                    log.info("Getting user info for " + runAsName);
                                }

                                // The search uses runAsName, so under impersonation AD is accessed
                                // as one identity while another is looked up.
                                userInfo = adsiConnection.getUserInfo(runAsName, null, domain.getGroupSearchDNList());

                                if (log.isInfoEnabled()) {
                                    log.info("Got user info. Group membership count: " + userInfo.getGroups().size());
                                }

                                //check if user is member of required groups
                                if (domain.getRequiredGroup() != null && domain.getRequiredGroup().length() > 0) {

                                    boolean isRequiredGroupMember = false;

                                    // RequiredGroup is a semicolon-separated list. Membership in
                                    // any one entry, by common name or sAMAccountName ignoring
                                    // case, is enough. Example: "Staff;Admins" passes a user who
                                    // is only in Admins.
                                    String[] groupNames = domain.getRequiredGroup().split(Pattern.quote(";"));

                                    ArrayList<ADSIGroupMembership> memberShips;

                                    memberShips = userInfo.getGroups();

                                    for (int x = 0; x < groupNames.length; x++) {
                                        String groupName = groupNames[x];

                                        for (int i = 0; i < memberShips.size(); i++) {
                                            ADSIGroupMembership membership = memberShips.get(i);

                                            if (log.isInfoEnabled()) {
                                                log.info("Found member User: " + membership.getCommonName());
                                            }

                                            if (membership.getCommonName().equalsIgnoreCase(groupName)
                                                    || membership.getSAMAccountName().equalsIgnoreCase(groupName)) {
                                                isRequiredGroupMember = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!isRequiredGroupMember) {

                                        int memberCount = memberShips.size();

                                        String msg = "User " + runAsName + " is not member of required group (" + domain.getRequiredGroup()
                                                + ", MemberCount := " + memberCount + ")";

                                        // Thrown inside the try, so the catch below logs it and
                                        // passes it on to the outer catch, which reports a login
                                        // error.
                                        throw new Exception(msg);
                                    }
                                }

                            } catch (Exception ex) {

                                if (log.isErrorEnabled()) {
                                    log.error("Cannot resolve AD user: " + runAsName);
                                    log.error("Error message: " + ex.getMessage() + " --> ", ex);
                                }

                                // Any AD failure is rethrown to the outer catch, which raises
                                // error 5023 through the script object factory and returns null.
                                throw ex;
                            }

                            boolean newUser = false;

                            // The AD sAMAccountName is the key used to find, and after creation
                            // re-read, the ELO user.
                            String osName = userInfo.getSAMAccountName();

                            try {
                                // Copies the found user's fields into a fresh UserInfo, which is
                                // later checked in with WRITE. A checkout failure, such as no ELO
                                // user yet, goes to the catch.
                                UserInfo userInfosUsers[] = ixConn.ix().checkoutUsers(new String[]{osName}, CheckoutUsersC.BY_IDS, LockC.NO);
                                UserInfo uinfo = userInfosUsers[0];

                                ret = new UserInfo();
                                ret.setDesc(uinfo.getDesc());
                                ret.setName(uinfo.getName());
                                ret.setGuid(uinfo.getGuid());
                                ret.setLastLoginIso(uinfo.getLastLoginIso());
                                ret.setFlags(uinfo.getFlags());
                                ret.setFlags2(uinfo.getFlags2());
                                ret.setSuperiorId(uinfo.getSuperiorId());
                                ret.setId(uinfo.getId());
                                ret.setParent(uinfo.getParent());
                                ret.setGroupList(uinfo.getGroupList());
                                ret.setOrgUnitIds(uinfo.getOrgUnitIds());
                                ret.setKeylist(uinfo.getKeylist());
                                ret.setLdapProperties(uinfo.getLdapProperties());
                                ret.setUserProps(uinfo.getUserProps());
                                ret.setType(uinfo.getType());
                                ret.setTStamp(uinfo.getTStamp());

                            } catch (Exception ex) {

                                // Without createNewUsers, a missing ELO user leaves ret unchanged.
                                // If it is still the not-responsible marker, the error below
                                // follows; if a user was found earlier by run-as name, that user
                                // is updated instead.
                                if (createNewUsers) {
                                    ret = ixConn.ix().createUser(null);
                                    // New users get a password from Tools.genRandomString(10) and
                                    // the AD common name as their ELO name, and property 3 is
                                    // cleared.
                                    ret.setPwd(Tools.genRandomString(10));
                                    ret.setName(userInfo.getCommonName());
                                    ret.getUserProps()[3] = "";
                                    newUser = true;
                                }
                            }

                            // Reaching the else branch means no ELO user exists and none may be
                            // created, which is reported as an error through the outer catch.
                            if (ret != null && ret != NOT_RESPONSIBLE_FOR_AUTHENTICATION) {

                                // Starts at NOTHING but is always set to NEW_USER or WRITE just
                                // below, so the checkin further down always runs.
                                CheckinUsersZ cu = CheckinUsersC.NOTHING;

                                if (newUser) {
                                    cu = CheckinUsersC.NEW_USER;
                                } else {
                                    cu = CheckinUsersC.WRITE;
                                }

                                if (log.isInfoEnabled()) {
                                    log.info("User e-mail: " + userInfo.getEmail());
                                }

                                // Property 0 receives the AD account name and property 1 the
                                // e-mail on every synced login; property 0 is what later logins
                                // use to map the ELO user back to AD.
                                ret.getUserProps()[0] = userInfo.getSAMAccountName();
                                ret.getUserProps()[1] = userInfo.getEmail();

                                // Stays true only while every mapped ELO group is one of the two
                                // fixed-GUID groups tested below; any other group, or a group with
                                // an empty GUID, clears it. With no mapped groups at all it stays
                                // true.
                                boolean isOnlyAdmin = true;

                                // Groups are replaced only when AD returned at least one group and
                                // group assignment is enabled; otherwise the existing ELO group
                                // list is kept.
                                if (userInfo.getGroups().size() > 0 && this.ldapConfig.getLdapConfig().isAssignGroups()) {

                                    if (log.isInfoEnabled()) {
                                        log.info("Resolving AD groups for user");
                                    }

                                    ArrayList<Integer> groupIds = new ArrayList<Integer>();
                                    for (ADSIGroupMembership group : userInfo.getGroups()) {

                                        ArrayList<String> matchGroups = new ArrayList<String>();

                                        // An AD group listed in the plugin's assignments maps to
                                        // its configured ELO groups; any other AD group maps to
                                        // the ELO group of the same name. Example: AD group
                                        // "Sales" with no assignment looks up ELO group "Sales".
                                        if (pluginsConfig.getUserGroupAssignments().containsKey(group.getCommonName())) {

                                            if (log.isInfoEnabled()) {
                                                log.info("Resolving configured assignments for " + group.getCommonName());
                                            }

                                            matchGroups = pluginsConfig.getUserGroupAssignments().get(group.getCommonName());
                                        } else {
                                            if (log.isInfoEnabled()) {
                                                log.info("Resolving 1:1 assignments for " + group.getCommonName());
                                            }

                                            matchGroups.add(group.getCommonName());
                                        }

                                        for (String matchGroup : matchGroups) {
                                            try {
                                                // Unknown names and non-group entries are skipped,
                                                // and lookup errors are ignored, so a missing ELO
                                                // group simply does not appear in the new list.
                                                UserInfo uinfo = ixConn.ix().checkoutUser(matchGroup, CheckoutUsersC.BY_IDS, LockC.NO);

                                                //type 0 is a group
                                                if (uinfo.getType() == 0) {
                                                    // The same ELO group ID can be added more than once
                                                    // when several AD groups map to it.
                                                    groupIds.add(uinfo.getId());

                                                    String groupGuid = uinfo.getGuid();

                                                    if (TextUtils.isEmpty(groupGuid)) {
                                                        isOnlyAdmin = false;
                                                    } else {
                                                        boolean isAdmin = (groupGuid.equalsIgnoreCase("(E10E1000-E100-E100-E100-E10E10E10E43)"));
                                                        boolean isEveryOne = (groupGuid.equalsIgnoreCase("(E10E1000-E100-E100-E100-E10E10E10E41)"));

                                                        if (isAdmin || isEveryOne) {
                                                            //admin or everyone group
                                                            log.info("Adm-Group: " + groupGuid + ", isAdmin:=" + isAdmin + ", isEveryOne:=" + isEveryOne);
                                                        } else {
                                                            isOnlyAdmin = false;
                                                            log.info("Non-Adm-Group: " + groupGuid + ", isAdmin:=" + isAdmin + ", isEveryOne:=" + isEveryOne);
                                                        }
                                                    }


                                                }
                                            } catch (Exception ex) {

                                            }
                                        }
                                    }

                                    if (log.isInfoEnabled()) {
                                        log.info("Is-Only-Admin: " + isOnlyAdmin);
                                    }

                                    // The new list replaces all of the user's ELO groups, so ELO
                                    // groups not reached through AD are removed.
                                    int[] groupList = new int[groupIds.size()];

                                    for (int i = 0; i < groupList.length; i++) {
                                        groupList[i] = groupIds.get(i);
                                    }

                                    ret.setGroupList(groupList);

                                    // The list-visibility bit changes only when hiding admins is
                                    // enabled; otherwise flags2 stays as read.
                                    if (pluginsConfig.isHideAdminsFromUserList()) {

                                        int flags2 = ret.getFlags2();

                                        if (isOnlyAdmin) {
                                            if (log.isInfoEnabled()) {
                                                log.info("User is only admin. Hiding from user lists ...");
                                            }

                                            //flag 4 shows the user in user lists
                                            if ((flags2 & 4) == 4) {
                                                // XOR after the check clears bit 4 without touching
                                                // the others; for example, flags2 6 becomes 2.
                                                flags2 ^= 4;
                                            }

                                        } else {

                                            if (log.isInfoEnabled()) {
                                                log.info("User is not only admin. Displaying in user lists ...");
                                            }

                                            // Sets bit 4, so flags2 2 becomes 6; a value that
                                            // already has the bit stays unchanged.
                                            flags2 |= 4;
                                        }

                                        ret.setFlags2(flags2);
                                    }

                                } else {
                                    if (log.isInfoEnabled()) {
                                        log.info("No user info got from AD. Keeping existing groups");
                                    }
                                }

                                //save the synced user
                                if (cu != CheckinUsersC.NOTHING) {
                                    try {
                                        // Checked in with lock YES. New users are then read back
                                        // by osName, so the caller gets the record as stored
                                        // rather than the one built here.
                                        ixConn.ix().checkinUser(ret, cu, LockC.YES);

                                        if (newUser) {
                                            ret = ixConn.ix().checkoutUser(osName, CheckoutUsersC.BY_IDS, LockC.NO);
                                        }

                                    } catch (Exception ex) {

                                        //on error during checkin re-checkout the stored user
                                        ret = ixConn.ix().checkoutUser(osName, CheckoutUsersC.BY_IDS, LockC.NO);

                                        if (log.isErrorEnabled()) {
                                            log.error("Error on checkin of user: ", ex);
                                        }
                                    }
                                }
                            } else {
                                // Goes to the catch just below, which turns it into error 5023.
                                throw new Exception("Cannot resolve ELO user: " + runAsName);
                            }

                        } catch (Exception e) {

                            if (log.isErrorEnabled()) {
                                log.error("Cannot resolve AD user: " + runAsName);
                                log.error("Error message: " + e.getMessage() + " --> ", e);
                            }

                            // The caller gets code 5023 with a generic username/password message
                            // naming ldapUserName, which may be the technical user's name; the
                            // method then returns null.
                            act.getScriptObjectFactoryAdmin().throwException(5023,
                                    "Username / password error for user " + ldapUserName);

                            return null;
                        }
                    }
                }
                //bypass domain processing if
                //internal user from config OR
                //no domains available in config
            } catch (RemoteException ex) {

                // Only RemoteException is caught here; it is logged and rethrown, so the timing
                // log below is skipped.
                if (log.isErrorEnabled()) {
                    log.error("General error on authenticate function: ", ex);
                }

                throw ex;
            }

            // Timing is logged only when authentication completes without throwing.
            long endTime = System.currentTimeMillis();

            long totalTime = endTime - startTime;

            if (log.isInfoEnabled()) {
                log.info("Took me " + totalTime + " msecs for " + displayName);
            }


        }

        return ret;
    }

    @Override
    public String configure(String configString) throws RemoteException {

        // The two fixed strings are only compared to set the read and delete flags, which are
        // merely logged; the input is returned unchanged in every case.
        boolean isRead = "ONLY_READ-e0f5b4f0-f9d8-4aa7-bf1f-e12c995e63b3".equalsIgnoreCase(configString);
        boolean isDelete = "DELETE-e0f5b4f0-f9d8-4aa7-bf1f-e12c995e63b3".equalsIgnoreCase(configString);

        // Only the length is logged, so the configuration text itself never reaches the log.
        int len = (configString != null) ? configString.length() : 0;

        if (log.isInfoEnabled()) {
            log.info(
                    "Configure called (isRead := " + isRead + ", isDelete := " + isDelete + ", " + len + ")");
        }

        return configString;
    }

    @Override
    public void initialize(HashMap<String, String> indexserverOptions, String webappConfigDir, String webappDataDir)
            throws RemoteException {

        // A default config is created first, so calls such as isEnableUserDirectory below still
        // work when plugins.json is absent or fails to load.
        this.pluginsConfig = new SWXPluginsConfig();
        // Both files are read from the fenvatia subfolder of the web application's config
        // directory.
        File configFile = new File(webappConfigDir, "fenvatia/plugins.json");
        File mfaConfigFile = new File(webappConfigDir, "fenvatia/mfaConfig.json");

        if (configFile.isFile()) {

            if (log.isInfoEnabled()) {
                log.info("Loading plugins config from file " + configFile.toString());
            }

            try {
                pluginsConfig = SWXPluginsConfig.fromFile(configFile);
            } catch (Exception ex) {
                if (log.isErrorEnabled()) {
                    log.error("Error loading plugins config file " + configFile.toString() + ": " + ex.getMessage());
                }
            }

        }

        //load the mfaConfig
        if (mfaConfigFile.isFile()) {

            try {

                // The parsed values decide whether authenticate runs MFA at all and which group is
                // forced into it.
                this.mfaConfig = MFAConfig.fromFile(mfaConfigFile);

                if (log.isInfoEnabled()) {
                    log.info("MFA Config file found. Server URL := " + this.mfaConfig.getServerURL());

                    log.info("MFA enabled: " + this.mfaConfig.isEnabled());

                }
            } catch (Exception e) {
                e.printStackTrace();
                //keep MFA on with the defaults rather than off
                this.mfaConfig = new MFAConfig();
            }
        }

        if (log.isInfoEnabled()) {
            log.info("MFA-UserDirectory Initializing");

            log.info("MFA-UserDirectory Config dir: " + webappConfigDir);
        }

        // Null when no LDAP configuration can be obtained, which disables the directory below.
        LDAPConfigResult config = LDAPConfigTools.getLdapConfig(webappConfigDir, act);

        // Services are registered only when plugins.json enables the user directory and an LDAP
        // config exists. Otherwise the UserDirectory service is unregistered and ldapConfig is not
        // set here.
        if ((this.pluginsConfig.isEnableUserDirectory()) && config != null) {

            this.enabled = true;

            //turn on service
            act.registerService(ConfigurePlugin.class, this);
            act.registerService(LdapUserDirectoryConfig.class, this);
            act.registerService(UserDirectory.class, this);

            this.ldapConfig = config;

            try {
                IXConnection ixConn = act.getIxConnectAdmin();

                // Each not-responsible entry is checked out with BY_IDS_RAW and only groups are
                // kept, by numeric ID. Users and failed lookups are left to the name, GUID and ID
                // match in isInternalUser.
                for (String userId : this.ldapConfig.getLdapConfig().getNotResponsibleForUserOrGroupIds()) {
                    try {
                        UserInfo uinfo = ixConn.ix().checkoutUser(userId, CheckoutUsersC.BY_IDS_RAW, LockC.NO);

                        //type 0 is a group
                        if (uinfo.getType() == 0) {
                            this.notResponsibleForGroupIds.add(Integer.valueOf(uinfo.getId()));

                            if (log.isInfoEnabled()) {
                                log.info("Resolved group " + uinfo.getName() + " for authentication exception");
                            }
                        }

                    } catch (Exception ex) {
                        if (log.isErrorEnabled()) {
                            log.error("Error resolving group: " + userId);
                        }
                    }
                }

                if (this.mfaConfig != null && this.mfaConfig.getForceMFAUserGroup() != null) {

                    try {
                        // The force-MFA group from the MFA config is turned into a numeric ID
                        // once. A failed lookup leaves forceMFAGroupId null, so no user is forced
                        // into MFA.
                        UserInfo uinfo = ixConn.ix().checkoutUser(this.mfaConfig.getForceMFAUserGroup(), CheckoutUsersC.BY_IDS, LockC.NO);
                        this.forceMFAGroupId = uinfo.getId();

                        if (log.isInfoEnabled()) {
                            log.info("Found MFA user group id: " + this.forceMFAGroupId + ", " + this.mfaConfig.getUserName());
                        }

                    } catch (Exception ex) {

                    }
                }

            } catch (Exception ex) {
            }

        } else {
            if (log.isInfoEnabled()) {
                // The message tells apart a missing LDAP config and a directory disabled by
                // config.
                if (this.pluginsConfig.isEnableUserDirectory()) {
                    log.info("MFAUserDirectory is being disabled. No LDAP configuration provided");
                } else {
                    log.info("MFAUserDirectory is being disabled. User directory is disabled by config");
                }
            }
            act.unregisterService(UserDirectory.class);
        }

        // The directories go into GlobalValues only when non-empty, whether or not the directory
        // was enabled.
        if (webappConfigDir != null && webappConfigDir.length() > 0) {
            GlobalValues.WebappConfigDir = webappConfigDir;
        }

        if (webappDataDir != null && webappDataDir.length() > 0) {
            GlobalValues.WebappDataDir = webappDataDir;
        }

    }

    @Override
    public LdapConfig configure(LdapConfig config) throws RemoteException {

        if (log.isInfoEnabled()) {
            log.info("LdapConfig::configure called (Config null := " + (config == null) + ")");
        }

        // A non-null config replaces ldapConfig, with a sync config built by serializing the
        // LdapConfig to JSON and parsing that as ADSISyncConfig. notResponsibleForGroupIds and
        // forceMFAGroupId are not recomputed. A null argument acts as a read and returns the
        // current config, or null when none is set.
        if (config != null) {

            LDAPConfigResult res = new LDAPConfigResult();
            res.setLdapConfig(config);

            String json = JsonUtils.toJson(config);
            ADSISyncConfig syncConfig = ADSISyncConfig.fromJson(json);

            res.setSyncConfig(syncConfig);

            this.ldapConfig = res;

            if (log.isInfoEnabled()) {
                log.info("LDAP configuration has been refreshed successfully");
            }
        } else if (this.ldapConfig != null && this.ldapConfig.getLdapConfig() != null) {
            return this.ldapConfig.getLdapConfig();
        }

        // Returns the same config object that was passed in.
        return config;
    }

    /**
     * checks if the plugin is enabled
     *
     * @return true, if it is enabled
     */
    public boolean isEnabled() {
        return this.enabled;
    }
}
