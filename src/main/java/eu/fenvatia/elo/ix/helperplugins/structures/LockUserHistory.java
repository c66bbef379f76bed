/*
 * Records a user's state before it is locked, and in the same call changes the passed UserInfo to
 * its locked form. fromUser copies the id, GUID, name, flags, last login, user properties and,
 * optionally, LDAP properties and group names into a new history. It then blanks or overwrites
 * those values on the UserInfo, sets and clears flag bits and replaces the group list. It never
 * writes the UserInfo back to the server itself. The history is then persisted as JSON, either as
 * a string through toJson or as a file through saveToFile or saveToDir.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.UserInfo;

import eu.fenvatia.elo.ix.helperplugins.utils.FileUtils;
import eu.fenvatia.elo.ix.helperplugins.utils.JsonUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LockUserHistory {
    /**
     * Random per instance, so each history gets its own file name in saveToDir, even when the same
     * user is locked again.
     */
    private UUID                id                = UUID.randomUUID();
    private Date                date;
    private Integer             flags;
    private Integer             flags2;
    private Integer             userId;
    private String              userGuid;
    private String              userName;
    private String              lastLoginDateIso;
    private String              lockUserName;
    private String              invokedBy;
    private HashMap<String,String>       ldapProperties    = new HashMap<>();
    private ArrayList<String>   userProperties    = new ArrayList<>();
    private HashMap<String, String> groups            = new HashMap<>();
    private String              exceptionText;

    /**
     * userInfo and its name must be non-null. A null ixConnection leaves invokedBy unset and every
     * group name at its placeholder. The flag and group-list changes at the end run whatever the
     * three switches are.
     */
    public static LockUserHistory fromUser(UserInfo userInfo,IXConnection ixConnection,boolean modifyUser,
            boolean copyGroups, boolean copyLdapProperties) {
        final String lockPrefix = "X_";
        LockUserHistory history = new LockUserHistory();
        history.date = new Date();
        history.userId = userInfo.getId();
        history.userGuid = userInfo.getGuid();
        history.setLastLoginDateIso(userInfo.getLastLoginIso());
        // Flags are read here, before the bit changes below, so the history keeps the values the
        // user had before locking.
        history.setFlags(userInfo.getFlags());
        history.setFlags2(userInfo.getFlags2());
        history.setUserName(userInfo.getName());
        // The check is done in upper case, so a name like x_anna already counts as prefixed: it is
        // not renamed and lockUserName stays null.
        if (!userInfo.getName().toUpperCase().startsWith(lockPrefix)) {
            history.lockUserName = lockPrefix + userInfo.getName();
            if (modifyUser) {
                // freien Sperrnamen suchen: Präfix + Name, bei Belegung mit nachgestellter Ziffer
                int altUserIndex = 1;
                String freeUserName = history.getLockUserName();
                while (true) {
                    try {
                        // A non-null result means the name is taken; a null result or any
                        // exception ends the search with the current candidate.
                        UserInfo otherUserInfo = ixConnection.ix().checkoutUser(freeUserName, CheckoutUsersC.BY_IDS_RAW,
                                LockC.NO);
                        if (otherUserInfo == null) {
                            break;
                        }
                        altUserIndex += 1;
                        freeUserName = history.lockUserName + altUserIndex;
                    } catch (Exception ex) {
                        // Benutzer nicht gefunden: Name ist frei
                        break;
                    }
                }
                history.setLockUserName(freeUserName);
                // Only this branch renames the user. With modifyUser false the history still
                // records X_ plus the name, but userInfo keeps its name.
                userInfo.setName(history.getLockUserName());
            }

        }
        if(ixConnection!=null) {
            history.setInvokedBy(ixConnection.getUserName());
        }
        // The values are copied first. Then each element of the returned array is set to an empty
        // string, so the array keeps its length.
        String[] userProps = userInfo.getUserProps();
        if (userProps != null) {
            history.userProperties.addAll(Arrays.asList(userProps));

            for (int i = 0; i < userProps.length; i++) {
                userProps[i] = "";
            }
        }

        if (copyLdapProperties) {
            for (Map.Entry<String, String> entry : userInfo.getLdapProperties().entrySet()) {
                history.ldapProperties.put(entry.getKey(), entry.getValue());
            }

            // Runs after the copy loop so the history holds the real values. Each value becomes
            // Deleted. plus a fresh random UUID, which differs per key. Keys containing guid in
            // any case keep their value. Only existing keys are overwritten, so the map is not
            // structurally changed while it is iterated.
            for (Map.Entry<String, String> entry : userInfo.getLdapProperties().entrySet()) {
                String val = "Deleted." + UUID.randomUUID().toString();
                if (entry.getKey().toLowerCase().contains("guid")) {
                    continue;
                }
                userInfo.getLdapProperties().put(entry.getKey(), val);
            }
        }
        if ((copyGroups) && (userInfo.getGroupList() != null)) {
            // Each id is looked up as a user to get its name; a failed or null lookup leaves
            // <unknown group>. Keys are the id as text, so a repeated id yields one entry.
            for (Integer groupId : userInfo.getGroupList()) {
                String sgid = Integer.toString(groupId);
                String groupName = "<unknown group>";
                if (ixConnection != null) {
                    try {
                        UserInfo groupInfo = ixConnection.ix().checkoutUser(sgid, CheckoutUsersC.BY_IDS_RAW, LockC.NO);
                        groupName = groupInfo.getName();
                    } catch (Exception ex) {
                    }
                }
                history.groups.put(sgid, groupName);
            }
        }
        //setze Benutzer auf Admin inaktiv
        if ((userInfo.getFlags() & 0x8000000) != 0x8000000) {
            userInfo.setFlags(userInfo.getFlags() | 0x8000000);
        }

        //clear userflag "user also group"
        if((userInfo.getFlags2() & 4) == 4) {
            // XOR after the test can only clear the bit. Example: flags2 5 becomes 5 ^ 4 = 1 here,
            // then 1 ^ 1 = 0 below.
            userInfo.setFlags2(userInfo.getFlags2() ^ 4);
        }

        //clear userflag "can login in IX"
        if((userInfo.getFlags2() & 1) == 1) {
            userInfo.setFlags2(userInfo.getFlags2() ^ 1);
        }

        // Replaces every membership with the single entry 9999, also when copyGroups is false and
        // no names were recorded.
        userInfo.setGroupList(new int[]{9999});
        return history;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLockUserName() {
        return lockUserName;
    }

    public void setLockUserName(String lockUserName) {
        this.lockUserName = lockUserName;
    }

    public HashMap<String,String> getLdapProperties() {
        return ldapProperties;
    }

    public void setLdapProperties(HashMap<String,String> ldapProperties) {
        this.ldapProperties = ldapProperties;
    }

    public ArrayList<String> getUserProperties() {
        return userProperties;
    }

    public void setUserProperties(ArrayList<String> userProperties) {
        this.userProperties = userProperties;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public HashMap<String, String> getGroups() {
        return groups;
    }

    public void setGroups(HashMap<String, String> groups) {
        this.groups = groups;
    }

    public String getLastLoginDateIso() {
        return lastLoginDateIso;
    }

    public void setLastLoginDateIso(String lastLoginDateIso) {
        this.lastLoginDateIso = lastLoginDateIso;
    }
    public String toJson(){
        // Pretty-printed; Date fields are written as digit strings in yyyyMMddHHmmss form.
        GsonBuilder gb = new GsonBuilder().setPrettyPrinting().setDateFormat("yyyyMMddHHmmss");
        Gson gson = gb.create();
        return gson.toJson(this);
    }

    public String getInvokedBy() {
        return invokedBy;
    }

    public void setInvokedBy(String invokedBy) {
        this.invokedBy = invokedBy;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public Integer getFlags2() {
        return flags2;
    }

    public void setFlags2(Integer flags2) {
        this.flags2 = flags2;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void saveToFile(File file) throws IOException{
        String json = JsonUtils.toJson(this,true);
        // Opened with default options, so an existing file is truncated and overwritten, and a
        // missing one is created.
        try (BufferedWriter wr = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);){
            wr.write(json);
        }
    }
    public File saveToDir(File dir)throws IOException {
        File ret=null;
        // Uses userName, which holds the name from before any rename, e.g. LockUser_anna_ followed
        // by the id and .json, then passes it through FileUtils.escapeFileName.
        String fileName = "LockUser_"+this.userName+"_"+id.toString()+".json";
        fileName = FileUtils.escapeFileName(fileName);
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
        boolean useYearMonth = true;
        if (useYearMonth) {
            // Files go into a year folder with a month folder inside it, both taken from the
            // current time, e.g. dir/yyyy/MM.
            dir = new File(dir, sdf.format(now));
        }
        if(!dir.isDirectory()){
            dir.mkdirs();
        }
        ret = new File(dir,fileName);
        this.saveToFile(ret);
        return ret;
    }

    public String getExceptionText() {
        return exceptionText;
    }

    public void setExceptionText(String exceptionText) {
        this.exceptionText = exceptionText;
    }
}
