// Stand-in for the index server's service implementation (host side); not part of the plug-in.
package hoststub;

import byps.RemoteException;

import com.google.gson.Gson;

import de.elo.ix.client.AclItem;
import de.elo.ix.client.ArcPath;
import de.elo.ix.client.CheckinUsersC;
import de.elo.ix.client.CheckinUsersZ;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.CheckoutUsersZ;
import de.elo.ix.client.CombineAclOptions;
import de.elo.ix.client.CombineAclResult;
import de.elo.ix.client.DeleteOptions;
import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.DocMaskZ;
import de.elo.ix.client.DocVersion;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.EditInfoZ;
import de.elo.ix.client.FileData;
import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindByType;
import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindInfoAsInternalSQL;
import de.elo.ix.client.FindOptions;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.ForwardWorkflowNodeInfo;
import de.elo.ix.client.IXConnIXServicePortIF_2;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.IdName;
import de.elo.ix.client.KeyValue;
import de.elo.ix.client.KeywordsDynamicInfo;
import de.elo.ix.client.KeywordsDynamicResult;
import de.elo.ix.client.LockC;
import de.elo.ix.client.LockZ;
import de.elo.ix.client.MapData;
import de.elo.ix.client.MapValue;
import de.elo.ix.client.Note;
import de.elo.ix.client.NoteZ;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.StoreInfo;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.WFDelegateNodeInfo;
import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFDiagramC;
import de.elo.ix.client.WFDiagramZ;
import de.elo.ix.client.WFEditNode;
import de.elo.ix.client.WFNode;
import de.elo.ix.client.WFNodeAssoc;
import de.elo.ix.client.WFNodeMatrix;
import de.elo.ix.client.WFTypeC;
import de.elo.ix.client.WFTypeZ;
import de.elo.ix.client.feed.Action;
import de.elo.ix.client.feed.ActionZ;
import de.elo.ix.client.feed.EActionType;
import de.elo.ix.client.feed.FeedServiceAuth;
import de.elo.ix.client.plugin.DynamicKeywordEvents;
import de.elo.ix.client.plugin.DynamicKeywordEventsFactory;
import de.elo.ix.client.plugin.IXServerEventsBase;
import de.elo.ix.client.plugin.WorkflowNodeEvents;
import de.elo.ix.client.plugin.WorkflowNodeEventsFactory;
import de.elo.utils.EloDate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The service of one session (IXConnection.ix()). All data lives in the host's database tables that
 * the plug-in's own SQL reads (see host-schema.sql). Errors carry "[ELOIX:code]": 2001 no right,
 * 5022 locked, 5004 not found, 5005 invalid request, 5000 database error.
 */
public class IXService implements IXConnIXServicePortIF_2, FeedServiceAuth {
    private static final String EVERYONE_GUID = "(E10E1000-E100-E100-E100-E10E10E10E41)";
    private static final String ADMINS_GUID = "(E10E1000-E100-E100-E100-E10E10E10E43)";
    private static final int READ = 1;
    private static final int WRITE = 2;
    private static final int DELETE = 4;
    /** docmasklines.linetype of a number line: its keywording_<mask> column is numeric */
    private static final int NUMBER_LINE = 3005;
    private static final String NODE_COLS = "wf_nodeid, wf_name, wf_type, wf_department, wf_properties, wf_comment, wf_onexit, wf_formspec, wf_iconid";

    private final Host host;
    private final IXConnection conn;
    private Set<Integer> principals;

    /** conn null: the host's own reads, outside any session. */
    public IXService(Host host, IXConnection conn) {
        this.host = host;
        this.conn = conn;
    }

    // ---------------------------------------------------------------- sords

    @Override
    public Sord checkoutSord(String objId, SordZ sordZ, LockZ lockZ) throws RemoteException {
        // sordZ is ignored in this stub, so every member of the sord is read and returned, unlike
        // the index server, which fills only the members the given SordZ selects.
        int id = sordId(objId);
        requireAccess(id, READ);
        lock('S', id, lockZ);
        return readSord(id);
    }

    @Override
    public EditInfo checkoutSord(String objId, EditInfoZ editInfoZ, LockZ lockZ) throws RemoteException {
        // editInfoZ is ignored in this stub and only the sord is filled in, unlike the index
        // server, which also fills the parts the EditInfoZ selects, such as the mask.
        EditInfo ret = new EditInfo();
        ret.setSord(checkoutSord(objId, SordC.mbAll, lockZ));
        return ret;
    }

    /**
     * Writes a sord (a new one when its id is not stored yet). Of acl string and acl items, the one
     * that differs from the stored ACL wins. SordC.mbOnlyUnlock only releases the lock.
     */
    @Override
    public int checkinSord(Sord sord, SordZ sordZ, LockZ lockZ) throws RemoteException {
        boolean isNew = sord.getId() <= 0 || value("SELECT objid FROM objekte WHERE objid = ?", sord.getId()) == null;
        if (sordZ == SordC.mbOnlyUnlock) {
            if (!isNew && lockZ == LockC.YES) {
                unlock('S', sord.getId());
            }
            return sord.getId();
        }
        // Apart from SordC.mbOnlyUnlock, sordZ is ignored in this stub, so name, description,
        // mask, type, kind, ACL and keys are all written, unlike the index server, which writes
        // only the members the given SordZ selects.
        int parentId = sord.getParentId() > 0 ? sord.getParentId() : 1;
        Sord sordDB = null;
        int id;
        String baseAcl;
        String ts = timestamp();
        if (isNew) {
            requireAccess(parentId, WRITE);
            baseAcl = (String) value("SELECT objacl FROM objekte WHERE objid = ?", parentId);
            id = nextId("SELECT MAX(objid) FROM objekte");
            int now = EloDate.parseDate(new Date());
            exec("INSERT INTO objekte (objid, objparent, objstatus, objowner, objguid, objidate, objxdate) VALUES (?, ?, 0, ?, ?, ?, ?)",
                    id, parentId, me(), sord.getGuid() != null ? sord.getGuid() : newGuid(), now, now);
            exec("INSERT INTO relation (parentid, objectid, relstatus, reltstamp) VALUES (?, ?, 0, ?)", parentId, id, ts);
        } else {
            id = sord.getId();
            checkNotLocked('S', id);
            requireAccess(id, WRITE);
            sordDB = readSord(id);
            baseAcl = sordDB.getAcl();
        }
        String acl = sord.getAcl();
        if ((acl == null || acl.equals(baseAcl)) && sord.getAclItems() != null) {
            acl = encodeAcl(sord.getAclItems());
        }
        exec("UPDATE objekte SET objshort = ?, objdesc = ?, objmask = ?, objtype = ?, objkind = ?, objacl = ?, objtstamp = ? WHERE objid = ?",
                sord.getName(), sord.getDesc(), sord.getMask(), sord.getType() > 0 ? sord.getType() : 1, sord.getKind(),
                acl != null ? acl : baseAcl, ts, id);
        writeKeys(id, sord.getMask(), sord.getObjKeys());
        DocVersion dv = sord.getDocVersion();
        if (dv != null && (dv.getFileData() != null || dv.getUrl() != null)) {
            FileData fd = dv.getFileData();
            exec("DELETE FROM docversion WHERE objid = ?", id);
            exec("INSERT INTO docversion (objid, contenttype, filedata, url) VALUES (?, ?, ?, ?)", id,
                    fd == null ? null : fd.getContentType(), fd == null ? null : fd.getData(), dv.getUrl());
        }
        exec("INSERT INTO objhistory (objid, objuser, username) VALUES (?, ?, ?)", id, me(), myName());
        if (lockZ == LockC.YES) {
            unlock('S', id);
        }
        Sord parent = value("SELECT objid FROM objekte WHERE objid = ?", parentId) == null ? null : readSord(parentId);
        for (IXServerEventsBase ev : host.events()) {
            ev.onAfterCheckinSord(ec(), readSord(id), sordDB, parent, sordZ, lockZ);
        }
        return id;
    }

    /** An unsaved sord under the parent (the root when null) with the mask's lines and the parent's ACL. */
    @Override
    public Sord createSord(String parentId, String maskId, SordZ sordZ) throws RemoteException {
        // sordZ is ignored in this stub, whereas the index server uses it to choose which members
        // of the new sord it fills.
        int parent = parentId == null ? 1 : sordId(parentId);
        DocMask mask = readMask(maskId == null ? "0" : maskId);
        Sord sord = new Sord();
        sord.setId(-1);
        sord.setParentId(parent);
        sord.setMask(mask.getId());
        sord.setMaskName(mask.getName());
        sord.setType(1);
        sord.setOwnerName(myName());
        List<ObjKey> keys = new ArrayList<>();
        for (DocMaskLine line : mask.getLines()) {
            keys.add(objKey(line.getKey(), new ArrayList<>()));
        }
        sord.setObjKeys(keys.toArray(new ObjKey[0]));
        sord.setAcl((String) value("SELECT objacl FROM objekte WHERE objid = ?", parent));
        sord.setAclItems(decodeAcl(sord.getAcl()));
        return sord;
    }

    /** Removes the reference under parentId; without one (or from the main parent) deletes the sord. */
    @Override
    public void deleteSord(String parentId, String objId, LockZ lockZ, DeleteOptions options) throws RemoteException {
        // lockZ and options are ignored in this stub, so a delete only sets the deleted status,
        // unlike the index server, which honours DeleteOptions such as a final delete that removes
        // the object.
        int id = sordId(objId);
        requireAccess(id, DELETE);
        checkNotLocked('S', id);
        Integer mainParent = (Integer) value("SELECT objparent FROM objekte WHERE objid = ?", id);
        Integer parent = parentId == null ? null : sordId(parentId);
        if (parent != null && !parent.equals(mainParent)) {
            exec("UPDATE relation SET relstatus = 1, reltstamp = ? WHERE objectid = ? AND parentid = ?", timestamp(), id, parent);
        } else {
            exec("UPDATE objekte SET objstatus = 1, objtstamp = ? WHERE objid = ?", timestamp(), id);
            exec("UPDATE relation SET relstatus = 1, reltstamp = ? WHERE objectid = ?", timestamp(), id);
        }
    }

    /** Adds a reference of objId under newParentId (moves it when oldParentId is given). */
    @Override
    public void refSord(String oldParentId, String newParentId, String objId, int manSortIdx) throws RemoteException {
        // manSortIdx only reaches the event handlers in this stub and is never stored, whereas the
        // index server keeps it as the manual sort position under the new parent.
        int id = sordId(objId);
        int newParent = sordId(newParentId);
        Integer oldParent = oldParentId == null ? null : sordId(oldParentId);
        requireAccess(newParent, WRITE);
        for (IXServerEventsBase ev : host.events()) {
            ev.onBeforeRefSord(ec(), oldParent == null ? null : readSord(oldParent), readSord(newParent), readSord(id), manSortIdx);
        }
        String ts = timestamp();
        if (oldParent != null) {
            exec("UPDATE relation SET relstatus = 1, reltstamp = ? WHERE objectid = ? AND parentid = ?", ts, id, oldParent);
            exec("UPDATE objekte SET objparent = ? WHERE objid = ? AND objparent = ?", newParent, id, oldParent);
        }
        if (value("SELECT objectid FROM relation WHERE objectid = ? AND parentid = ? AND relstatus = 0", id, newParent) == null) {
            exec("INSERT INTO relation (parentid, objectid, relstatus, reltstamp) VALUES (?, ?, 0, ?)", newParent, id, ts);
        }
    }

    /**
     * Builds the SQL of the search, lets onBeforeFindSordsInternalSQL change it, runs it and keeps
     * the ids the caller may read under a new search id.
     */
    @Override
    public FindResult findFirstSords(FindInfo fi, int max, SordZ sordZ) throws RemoteException {
        // Of the FindInfo this stub honours only the deleted flag, the FindByIndex mask, name and
        // first value of each key, FindChildren, FindByType and the FindOptions object ids. The
        // index server also honours its other search criteria and the SordZ, which this stub
        // ignores.
        StringBuilder from = new StringBuilder("objekte");
        List<String> where = new ArrayList<>();
        FindOptions fo = fi.getFindOptions();
        if (fo == null || !fo.isInclDeleted()) {
            where.add("objstatus = 0");
        }
        FindByIndex fbi = fi.getFindByIndex();
        if (fbi != null) {
            if (fbi.getMaskId() != null && !fbi.getMaskId().isEmpty()) {
                where.add("objmask = " + readMask(fbi.getMaskId()).getId());
            }
            if (fbi.getName() != null && !fbi.getName().isEmpty()) {
                where.add("(objshort like " + literal(fbi.getName()) + ")");
            }
            int i = 1;
            for (ObjKey key : fbi.getObjKeys() == null ? new ObjKey[0] : fbi.getObjKeys()) {
                if (key.getData() == null || key.getData().length == 0 || key.getData()[0] == null || key.getData()[0].isEmpty()) {
                    continue;
                }
                String a = "ok" + i++;
                from.append(",objkeys ").append(a);
                where.add("( " + a + ".parentid=objid and (" + a + ".okeyname = " + literal(key.getName()) + ")  and  ("
                        + a + ".okeydata  like " + literal(key.getData()[0]) + "))");
            }
        }
        FindChildren fc = fi.getFindChildren();
        if (fc != null && fc.getParentId() != null) {
            where.add(idList(children(sordId(fc.getParentId()), fc.getEndLevel())));
        }
        FindByType ft = fi.getFindByType();
        if (ft != null && ft.isTypeStructures() != ft.isTypeDocuments()) {
            where.add(ft.isTypeDocuments() ? "objtype >= 254" : "objtype < 254");
        }
        if (fo != null && fo.getObjIds() != null) {
            Set<Integer> ids = new HashSet<>();
            for (String objId : fo.getObjIds()) {
                ids.add(sordId(objId));
            }
            where.add(idList(ids));
        }
        FindInfoAsInternalSQL sql = new FindInfoAsInternalSQL();
        sql.setFromTables(from.toString());
        sql.setWhereClause(String.join(" and ", where));
        for (IXServerEventsBase ev : host.events()) {
            ev.onBeforeFindSordsInternalSQL(ec(), fi, sordZ, sql);
        }
        String whereClause = sql.getWhereClause();
        List<Integer> found = new ArrayList<>();
        for (int id : ints("SELECT DISTINCT objid FROM " + sql.getFromTables()
                + (whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause) + " ORDER BY objid")) {
            if (canAccess(id, READ)) {
                found.add(id);
            }
        }
        String searchId = UUID.randomUUID().toString();
        host.searches.put(searchId, found);
        return findNextSords(searchId, 0, max, sordZ);
    }

    @Override
    public FindResult findNextSords(String searchId, int startIdx, int max, SordZ sordZ) throws RemoteException {
        List<Integer> ids = host.searches.get(searchId);
        if (ids == null) {
            throw err(5004, "Unknown search " + searchId);
        }
        // sordZ is ignored here as well, so every member of each hit is read, unlike the index
        // server, which fills only the selected members.
        int end = Math.min(ids.size(), startIdx + Math.max(max, 0));
        List<Sord> sords = new ArrayList<>();
        for (int i = startIdx; i < end; i++) {
            sords.add(readSord(ids.get(i)));
        }
        FindResult ret = new FindResult();
        ret.setSearchId(searchId);
        ret.setSords(sords.toArray(new Sord[0]));
        ret.setMoreResults(end < ids.size());
        return ret;
    }

    @Override
    public void findClose(String searchId) {
        host.searches.remove(searchId);
    }

    // ---------------------------------------------------------------- users

    /** Looks a user or group up by id, "(guid)", name or account name (userProps[0]). */
    @Override
    public UserInfo checkoutUser(String userId, CheckoutUsersZ mode, LockZ lockZ) throws RemoteException {
        int id = userId(userId);
        lock('U', id, lockZ);
        return readUser(id);
    }

    /** BY_IDS(_RAW): the users; GROUPS_OF_MEMBER(_RECURSIVE): the groups the users belong to; MEMBERS_OF_GROUP: the groups' members. */
    @Override
    public UserInfo[] checkoutUsers(String[] userIds, CheckoutUsersZ mode, LockZ lockZ) throws RemoteException {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String userId : userIds) {
            int id = userId(userId);
            if (mode == CheckoutUsersC.GROUPS_OF_MEMBER || mode == CheckoutUsersC.GROUPS_OF_MEMBER_RECURSIVE) {
                ids.addAll(groupsOf(id, mode == CheckoutUsersC.GROUPS_OF_MEMBER_RECURSIVE));
            } else if (mode == CheckoutUsersC.MEMBERS_OF_GROUP) {
                ids.addAll(ints("SELECT userid FROM eloam.usergroups WHERE groupid = ? ORDER BY userid", id));
            } else {
                ids.add(id);
            }
        }
        List<UserInfo> ret = new ArrayList<>();
        for (int id : ids) {
            lock('U', id, lockZ);
            ret.add(readUser(id));
        }
        return ret.toArray(new UserInfo[0]);
    }

    /** NEW_USER inserts, WRITE updates by id; groupList, userProps and (when not null) ldapProperties are written. NOTHING only unlocks. */
    @Override
    public int checkinUser(UserInfo user, CheckinUsersZ mode, LockZ lockZ) throws RemoteException {
        requireAdmin();
        int id = user.getId();
        String props = new Gson().toJson(user.getUserProps());
        if (mode == CheckinUsersC.NEW_USER) {
            if (value("SELECT userid FROM eloam.userdata WHERE username = ?", user.getName()) != null) {
                throw err(5005, "User " + user.getName() + " exists");
            }
            id = nextId("SELECT MAX(userid) FROM eloam.userdata");
            exec("INSERT INTO eloam.userdata (userid, username, userguid, usertype, flags, flags2, pwd, userdesc, userprops) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    id, user.getName(), user.getGuid() != null ? user.getGuid() : newGuid(), user.getType(), user.getFlags(),
                    user.getFlags2(), user.getPwd(), user.getDesc(), props);
        } else if (mode == CheckinUsersC.WRITE) {
            readUser(id);
            checkNotLocked('U', id);
            exec("UPDATE eloam.userdata SET username = ?, usertype = ?, flags = ?, flags2 = ?, userdesc = ?, userprops = ? WHERE userid = ?",
                    user.getName(), user.getType(), user.getFlags(), user.getFlags2(), user.getDesc(), props, id);
            if (user.getPwd() != null) {
                exec("UPDATE eloam.userdata SET pwd = ? WHERE userid = ?", user.getPwd(), id);
            }
        } else {
            if (lockZ == LockC.YES) {
                unlock('U', id);
            }
            return id;
        }
        exec("DELETE FROM eloam.usergroups WHERE userid = ?", id);
        for (int groupId : user.getGroupList() == null ? new int[0] : user.getGroupList()) {
            exec("INSERT INTO eloam.usergroups (userid, groupid) VALUES (?, ?)", id, groupId);
        }
        if (user.getLdapProperties() != null) {
            exec("DELETE FROM eloam.ldapuserprops WHERE userid = ?", id);
            for (Map.Entry<String, String> e : user.getLdapProperties().entrySet()) {
                exec("INSERT INTO eloam.ldapuserprops (userid, propname, propvalue) VALUES (?, ?, ?)", id, e.getKey(), e.getValue());
            }
        }
        if (lockZ == LockC.YES) {
            unlock('U', id);
        }
        return id;
    }

    /** An unsaved user (type 1) with four empty user properties. */
    @Override
    public UserInfo createUser(String userName) {
        UserInfo user = new UserInfo();
        user.setId(-1);
        user.setName(userName);
        user.setType(1);
        user.setUserProps(new String[] {"", "", "", ""});
        return user;
    }

    // ---------------------------------------------------------------- masks

    @Override
    public DocMask checkoutDocMask(String maskId, DocMaskZ docMaskZ, LockZ lockZ) throws RemoteException {
        // docMaskZ and lockZ are ignored in this stub, so the whole mask is returned and never
        // locked, unlike the index server, which fills the parts the DocMaskZ selects and locks
        // the mask on LockC.YES.
        return readMask(maskId);
    }

    /**
     * Runs the dynamic keyword list of the focused mask line through the registered
     * DynamicKeywordEventsFactory and collects its rows.
     */
    @Override
    public KeywordsDynamicResult checkoutKeywordsDynamic(KeywordsDynamicInfo info) throws RemoteException {
        Object[] line = info.getMaskLineFocus() == null ? null
                : row("SELECT maskno, linekey, dynkwl FROM docmasklines WHERE lineid = ?", info.getMaskLineFocus().getId());
        if (line == null || line[2] == null) {
            throw err(5005, "The mask line has no dynamic keyword list");
        }
        Sord sord = info.getSord() != null ? info.getSord() : new Sord();
        if (sord.getMaskName() == null) {
            DocMask mask = readMask(line[0].toString());
            sord.setMask(mask.getId());
            sord.setMaskName(mask.getName());
        }
        DynamicKeywordEvents kwl = null;
        for (DynamicKeywordEventsFactory f : host.services(DynamicKeywordEventsFactory.class)) {
            kwl = f.create(ec(), (String) line[2]);
        }
        if (kwl == null) {
            throw err(5004, "No dynamic keyword list for " + line[2]);
        }
        KeywordsDynamicResult ret = new KeywordsDynamicResult();
        try {
            kwl.open(ec(), sord, (String) line[1]);
            ret.setTitle(kwl.getTitle());
            ret.setHeader(kwl.getHeader());
            ret.setKeyNames(kwl.getKeyNames());
            while (kwl.hasMoreRows()) {
                ret.getTable().add(kwl.getNextRow());
            }
            ret.setMessage(kwl.getMessage());
        } finally {
            kwl.close();
        }
        return ret;
    }

    // ---------------------------------------------------------------- workflows

    /**
     * Starts the template on the sord (onBeforeStartWorkFlow may change the diagram first); the
     * start node 0 is done at once and its successors become active.
     */
    @Override
    public int startWorkFlow(String templateName, String flowName, String objId) throws RemoteException {
        int sordId = sordId(objId);
        if (!canAccess(sordId, READ)) {
            throw err(2001, "No right to start a workflow on " + objId);
        }
        WFDiagram diag = readDiagram("workflowtempl", flowId("workflowtempl", templateName));
        diag.setId(nextId("SELECT MAX(m) FROM (SELECT MAX(wf_flowid) m FROM workflowtempl UNION ALL SELECT MAX(wf_flowid) FROM workflowactivedoc"
                + " UNION ALL SELECT MAX(wf_flowid) FROM workflowcompletiondoc) t"));
        diag.setGuid(newGuid());
        diag.setName(flowName);
        diag.setObjId(Integer.toString(sordId));
        for (IXServerEventsBase ev : host.events()) {
            ev.onBeforeStartWorkFlow(ec(), diag, readSord(sordId), SordC.mbAll);
        }
        for (WFNode n : diag.getNodes()) {
            exec("INSERT INTO workflowactivedoc (wf_flowid, " + NODE_COLS + ", wf_flow_name, wf_flowguid, wf_eloobjid, wf_template, "
                    + "wf_designdepartment, wf_is_next) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
                    diag.getId(), n.getId(), n.getId() == 0 ? flowName : n.getName(), n.getType(), n.getUserId(), n.getProperties(),
                    n.getComment(), n.getOnExit(), n.getFormSpec(), n.getIconId(), flowName, diag.getGuid(), sordId,
                    diag.getTemplateId(), n.getUserId());
        }
        for (WFNodeAssoc a : diag.getMatrix().getAssocs()) {
            exec("INSERT INTO wfassoc (wf_flowid, wf_nodefrom, wf_nodeto, wf_type) VALUES (?, ?, ?, ?)",
                    diag.getId(), a.getNodeFrom(), a.getNodeTo(), a.getType());
        }
        activate(diag.getId(), Collections.singletonList(0), 0);
        return diag.getId();
    }

    /** ACTIVE: a flow by id or "(guid)"; TEMPLATE: a template by name or id. */
    @Override
    public WFDiagram checkoutWorkFlow(String flowId, WFTypeZ type, WFDiagramZ diagramZ, LockZ lockZ) throws RemoteException {
        // diagramZ is ignored in this stub and the full diagram is returned, whereas the index
        // server fills only the parts the WFDiagramZ selects.
        String table = type == WFTypeC.TEMPLATE ? "workflowtempl" : "workflowactivedoc";
        int id = flowId(table, flowId);
        lock('W', id, lockZ);
        return readDiagram(table, id);
    }

    /** Writes the nodes of an active flow; WFDiagramC.mbOnlyLock only releases the lock. */
    @Override
    public void checkinWorkFlow(WFDiagram diagram, WFDiagramZ diagramZ, LockZ lockZ) throws RemoteException {
        int id = diagram.getId();
        checkNotLocked('W', id);
        // Only existing node rows are updated in this stub, so the diagram name, its associations
        // and any added nodes are not stored, and diagramZ matters only as mbOnlyLock. The index
        // server writes the parts the WFDiagramZ selects.
        if (diagramZ != WFDiagramC.mbOnlyLock) {
            for (WFNode n : diagram.getNodes()) {
                exec("UPDATE workflowactivedoc SET wf_name = ?, wf_type = ?, wf_department = ?, wf_properties = ?, wf_comment = ?, "
                        + "wf_onexit = ?, wf_formspec = ?, wf_iconid = ? WHERE wf_flowid = ? AND wf_nodeid = ?", n.getName(), n.getType(),
                        n.getUserId(), n.getProperties(), n.getComment(), n.getOnExit(), n.getFormSpec(), n.getIconId(), id, n.getId());
            }
        }
        if (lockZ == LockC.YES) {
            unlock('W', id);
        }
    }

    /** Assigns the node to the user. */
    @Override
    public void takeWorkFlowNode(int flowId, int nodeId, String userId, int flags, LockZ lockZ) throws RemoteException {
        activeNode(flowId, nodeId, false);
        exec("UPDATE workflowactivedoc SET wf_department = ? WHERE wf_flowid = ? AND wf_nodeid = ?", userId(userId), flowId, nodeId);
    }

    @Override
    public WFEditNode beginEditWorkFlowNode(int flowId, int nodeId, LockZ lockZ) throws RemoteException {
        activeNode(flowId, nodeId, true);
        lock('W', flowId, lockZ);
        return editNode(flowId, nodeId);
    }

    @Override
    public WFEditNode beginForwardWorkflowNode(int flowId, int nodeId, String options, LockZ lockZ) throws RemoteException {
        return beginEditWorkFlowNode(flowId, nodeId, lockZ);
    }

    /**
     * Finishes an active node: keeps its comment, runs its onExit hook through the registered
     * WorkflowNodeEventsFactory, then activates the given successors (all when none are given) or
     * terminates the flow. Without info it only releases the lock.
     */
    @Override
    public void forwardWorkflowNode(int flowId, int nodeId, ForwardWorkflowNodeInfo info, LockZ lockZ) throws RemoteException {
        if (info != null) {
            checkNotLocked('W', flowId);
            Object[] node = activeNode(flowId, nodeId, true);
            if (info.getNode() != null && info.getNode().getComment() != null) {
                exec("UPDATE workflowactivedoc SET wf_comment = ? WHERE wf_flowid = ? AND wf_nodeid = ?", info.getNode().getComment(), flowId, nodeId);
            }
            String onExit = (String) node[1];
            if (onExit != null && !onExit.isEmpty()) {
                for (WorkflowNodeEventsFactory f : host.services(WorkflowNodeEventsFactory.class)) {
                    WorkflowNodeEvents hook = f.create(ec(), onExit);
                    if (hook != null) {
                        hook.onExitWorkflowNode(ec(), readDiagram("workflowactivedoc", flowId), nodeId);
                    }
                }
            }
            nodeDone(flowId, nodeId);
            if (info.isTerminateWorkflow()) {
                terminate(flowId);
            } else {
                List<Integer> succ = info.getSuccessorNodesToActivate();
                activate(flowId, succ != null ? succ : successors(flowId, nodeId), 0);
            }
        }
        if (lockZ == LockC.YES) {
            unlock('W', flowId);
        }
    }

    /** Puts a new person node for each delegate after the node (in a row, or side by side when parallel). */
    @Override
    public void delegateWorkFlowNode(WFDelegateNodeInfo info, LockZ lockZ) throws RemoteException {
        int flowId = flowId("workflowactivedoc", info.getFlowId());
        int nodeId = info.getNodeId();
        activeNode(flowId, nodeId, true);
        List<String> users = info.getDelegateToUserIds() != null && !info.getDelegateToUserIds().isEmpty()
                ? info.getDelegateToUserIds() : Collections.singletonList(info.getDelegateToUserId());
        List<Integer> uids = new ArrayList<>();
        for (String user : users) {
            uids.add(userId(user));
        }
        List<Integer> succ = successors(flowId, nodeId);
        exec("DELETE FROM wfassoc WHERE wf_flowid = ? AND wf_nodefrom = ?", flowId, nodeId);
        int next = nextId("SELECT MAX(wf_nodeid) FROM workflowactivedoc WHERE wf_flowid = ?", flowId);
        List<Integer> created = new ArrayList<>();
        for (int uid : uids) {
            int newId = next++;
            exec("INSERT INTO workflowactivedoc (wf_flowid, wf_nodeid, wf_name, wf_type, wf_department, wf_designdepartment, wf_flow_name, "
                    + "wf_flowguid, wf_eloobjid, wf_template, wf_is_next) SELECT wf_flowid, ?, ?, 2, ?, ?, wf_flow_name, wf_flowguid, "
                    + "wf_eloobjid, wf_template, 0 FROM workflowactivedoc WHERE wf_flowid = ? AND wf_nodeid = ?",
                    newId, info.getDelegateNodeName(), uid, uid, flowId, nodeId);
            int from = info.isDelegateParallel() || created.isEmpty() ? nodeId : created.get(created.size() - 1);
            exec("INSERT INTO wfassoc (wf_flowid, wf_nodefrom, wf_nodeto) VALUES (?, ?, ?)", flowId, from, newId);
            created.add(newId);
        }
        for (int from : info.isDelegateParallel() ? created : created.subList(created.size() - 1, created.size())) {
            for (int to : succ) {
                exec("INSERT INTO wfassoc (wf_flowid, wf_nodefrom, wf_nodeto) VALUES (?, ?, ?)", flowId, from, to);
            }
        }
        nodeDone(flowId, nodeId);
        activate(flowId, info.isDelegateParallel() ? created : created.subList(0, 1), 0);
    }

    /** Moves the flow to the finished flows; returns its id. */
    @Override
    public int terminateWorkFlow(String flowId, LockZ lockZ) throws RemoteException {
        int id = flowId("workflowactivedoc", flowId);
        lock('W', id, lockZ);
        terminate(id);
        unlock('W', id);
        return id;
    }

    // ---------------------------------------------------------------- notes, maps, feed, ACL, stores

    @Override
    public Note createNote(String objId) throws RemoteException {
        sordId(objId);
        return new Note();
    }

    @Override
    public void checkinNotes(String objId, Note[] notes, NoteZ noteZ, LockZ lockZ) throws RemoteException {
        int id = sordId(objId);
        for (Note n : notes) {
            exec("INSERT INTO notes (objid, notetype, notecolor, notedesc, userid) VALUES (?, ?, ?, ?, ?)", id, n.getType(), n.getColor(), n.getDesc(), me());
        }
    }

    /** The map items of (domain, id), all when keys is null; domain "eloixopt" lists the IX options as "[instance]name". */
    @Override
    public MapData checkoutMap(String domainName, String id, String[] keys, LockZ lockZ) throws RemoteException {
        List<Object[]> rs = "eloixopt".equalsIgnoreCase(domainName)
                ? rows("SELECT CONCAT('[', optinst, ']', optname), optval, NULL, NULL FROM eloixopt ORDER BY optinst, optname")
                : rows("SELECT mapkey, mapvalue, contenttype, blobdata FROM mapdata WHERE mapdomain = ? AND mapid = ? ORDER BY mapkey", domainName, id);
        Map<String, MapValue> items = new LinkedHashMap<>();
        for (Object[] r : rs) {
            String key = (String) r[0];
            if (keys != null && Arrays.stream(keys).noneMatch(key::equalsIgnoreCase)) {
                continue;
            }
            MapValue mv = new MapValue();
            mv.setKey(key);
            mv.setValue((String) r[1]);
            if (r[2] != null || r[3] != null) {
                FileData fd = new FileData();
                fd.setContentType((String) r[2]);
                fd.setData((byte[]) r[3]);
                mv.setBlobValue(fd);
            }
            items.put(key, mv);
        }
        MapData ret = new MapData();
        ret.setMapItems(items);
        ret.setItems(items.values().toArray(new KeyValue[0]));
        return ret;
    }

    @Override
    public void checkinMap(String domainName, String id, int objId, KeyValue[] items, LockZ lockZ) throws RemoteException {
        for (KeyValue kv : items) {
            FileData fd = kv instanceof MapValue ? ((MapValue) kv).getBlobValue() : null;
            exec("DELETE FROM mapdata WHERE mapdomain = ? AND mapid = ? AND mapkey = ?", domainName, id, kv.getKey());
            exec("INSERT INTO mapdata (mapdomain, mapid, mapkey, mapvalue, contenttype, blobdata) VALUES (?, ?, ?, ?, ?, ?)", domainName, id,
                    kv.getKey(), kv.getValue(), fd == null ? null : fd.getContentType(), fd == null ? null : fd.getData());
        }
    }

    /** Merges the two lists per principal (access bits ORed) into an ACL string. */
    @Override
    public CombineAclResult combineAcl(AclItem[] aclItems1, AclItem[] aclItems2, CombineAclOptions options) {
        Map<Integer, AclItem> sum = new LinkedHashMap<>();
        for (AclItem[] items : new AclItem[][] {aclItems1, aclItems2}) {
            for (AclItem item : items) {
                AclItem s = sum.computeIfAbsent(item.getId(), k -> new AclItem());
                s.setId(item.getId());
                s.setAccess(s.getAccess() | item.getAccess());
            }
        }
        CombineAclResult ret = new CombineAclResult();
        ret.setSumAclStr(encodeAcl(sum.values().toArray(new AclItem[0])));
        return ret;
    }

    @Override
    public StoreInfo[] checkoutStorage(String storeName, LockZ lockZ) throws RemoteException {
        List<StoreInfo> ret = new ArrayList<>();
        for (Object[] r : rows("SELECT storename, storedir FROM stores ORDER BY storename")) {
            StoreInfo si = new StoreInfo();
            si.setName((String) r[0]);
            si.setDir((String) r[1]);
            ret.add(si);
        }
        return ret.toArray(new StoreInfo[0]);
    }

    @Override
    public Action createAction(EActionType type, String objGuid) throws RemoteException {
        Action action = new Action();
        action.setType(type);
        action.setObjGuid(readSord(sordId(objGuid)).getGuid());
        return action;
    }

    /** Writes the feed action into the feed history. */
    @Override
    public void checkinAction(Action action, ActionZ actionZ) throws RemoteException {
        exec("INSERT INTO feedactionhist (objguid, actiontype, actiontext, username, acttime) VALUES (?, ?, ?, ?, ?)", action.getObjGuid(),
                String.valueOf(action.getType()), action.getText(), myName(), new Timestamp(System.currentTimeMillis()));
    }

    // ---------------------------------------------------------------- host side (login)

    boolean checkPassword(int userId, String password) throws RemoteException {
        return password != null && password.equals(value("SELECT pwd FROM eloam.userdata WHERE userid = ?", userId));
    }

    boolean isAdmin(int userId) throws RemoteException {
        int flags = ((Number) value("SELECT flags FROM eloam.userdata WHERE userid = ?", userId)).intValue();
        Integer admins = (Integer) value("SELECT userid FROM eloam.userdata WHERE userguid = ?", ADMINS_GUID);
        return (flags & 1) != 0 || groupsOf(userId, true).contains(admins);
    }

    /** Writes the login to the report (action 509, computer name) and the user's last login. */
    void recordLogin(int userId, String computerName) throws RemoteException {
        exec("INSERT INTO report (actionno, userid, addtext, acttime) VALUES (509, ?, ?, ?)", userId, computerName, new Timestamp(System.currentTimeMillis()));
        exec("UPDATE eloam.userdata SET lastlogin = ? WHERE userid = ?", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), userId);
    }

    // ---------------------------------------------------------------- reading

    private Sord readSord(int id) throws RemoteException {
        Object[] r = row("SELECT o.objid, o.objguid, o.objshort, o.objdesc, o.objmask, m.maskname, o.objparent, o.objtype, o.objkind, u.username, o.objacl "
                + "FROM objekte o LEFT JOIN docmasks m ON m.maskno = o.objmask LEFT JOIN eloam.userdata u ON u.userid = o.objowner WHERE o.objid = ?", id);
        if (r == null) {
            throw err(5004, "Object " + id + " not found");
        }
        Sord s = new Sord();
        s.setId(id);
        s.setGuid((String) r[1]);
        s.setName((String) r[2]);
        s.setDesc((String) r[3]);
        s.setMask(intOf(r[4]));
        s.setMaskName((String) r[5]);
        s.setParentId(intOf(r[6]));
        s.setType(intOf(r[7]));
        s.setKind(intOf(r[8]));
        s.setOwnerName((String) r[9]);
        s.setAcl((String) r[10]);
        s.setAclItems(decodeAcl(s.getAcl()));
        s.setObjKeys(readKeys(id, s.getMask()));
        List<ArcPath> paths = new ArrayList<>();
        for (int parent : ints("SELECT parentid FROM relation WHERE objectid = ? AND relstatus = 0 ORDER BY parentid", id)) {
            paths.add(arcPath(parent));
        }
        s.setRefPaths(paths.toArray(new ArcPath[0]));
        Object[] doc = row("SELECT contenttype, filedata, url FROM docversion WHERE objid = ?", id);
        if (doc != null) {
            DocVersion dv = new DocVersion();
            if (doc[1] != null) {
                FileData fd = new FileData();
                fd.setContentType((String) doc[0]);
                fd.setData((byte[]) doc[1]);
                dv.setFileData(fd);
            }
            dv.setUrl((String) doc[2]);
            s.setDocVersion(dv);
        }
        return s;
    }

    /** One key per mask line (in line order), then the other stored keys; values in stored order. */
    private ObjKey[] readKeys(int id, int mask) throws RemoteException {
        Map<String, List<String>> keys = new LinkedHashMap<>();
        Map<String, String> names = new HashMap<>();
        List<Object[]> stored = rows("SELECT linekey, NULL FROM docmasklines WHERE maskno = ? ORDER BY lineno, lineid", mask);
        stored.addAll(rows("SELECT okeyname, okeydata FROM objkeys WHERE parentid = ? ORDER BY okeyno", id));
        for (Object[] r : stored) {
            String name = (String) r[0];
            names.putIfAbsent(name.toUpperCase(), name);
            List<String> data = keys.computeIfAbsent(name.toUpperCase(), k -> new ArrayList<>());
            if (r[1] != null) {
                data.add((String) r[1]);
            }
        }
        List<ObjKey> ret = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : keys.entrySet()) {
            ret.add(objKey(names.get(e.getKey()), e.getValue()));
        }
        return ret.toArray(new ObjKey[0]);
    }

    private static ObjKey objKey(String name, List<String> data) {
        ObjKey key = new ObjKey();
        key.setName(name);
        key.setData(data.toArray(new String[0]));
        return key;
    }

    /** The folders from below the root down to the given parent. */
    private ArcPath arcPath(int parent) throws RemoteException {
        List<IdName> path = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (int id = parent; id > 1 && seen.add(id); ) {
            Object[] r = row("SELECT objguid, objshort, objparent FROM objekte WHERE objid = ?", id);
            if (r == null) {
                break;
            }
            IdName n = new IdName();
            n.setId(id);
            n.setGuid((String) r[0]);
            n.setName((String) r[1]);
            path.add(0, n);
            id = intOf(r[2]);
        }
        ArcPath ap = new ArcPath();
        ap.setPath(path.toArray(new IdName[0]));
        StringBuilder text = new StringBuilder();
        for (IdName n : path) {
            text.append('/').append(n.getName());
        }
        ap.setPathAsString(text.toString());
        return ap;
    }

    private void writeKeys(int id, int mask, ObjKey[] keys) throws RemoteException {
        exec("DELETE FROM objkeys WHERE parentid = ?", id);
        int no = 0;
        Map<String, String> first = new HashMap<>();
        for (ObjKey key : keys == null ? new ObjKey[0] : keys) {
            for (String data : key.getData() == null ? new String[0] : key.getData()) {
                if (data == null) {
                    continue;
                }
                first.putIfAbsent(key.getName().toLowerCase(), data);
                exec("INSERT INTO objkeys (parentid, okeyno, okeyname, okeydata, okeydouble) VALUES (?, ?, ?, ?, ?)", id, no++, key.getName(), data, number(data));
            }
        }
        if (intOf(value("SELECT dataorg FROM docmasks WHERE maskno = ?", mask)) == 1) {
            String table = "keywording_" + mask;
            exec("CREATE TABLE IF NOT EXISTS " + table + " (objid INT PRIMARY KEY, parentid INT)");
            exec("DELETE FROM " + table + " WHERE objid = ?", id);
            exec("INSERT INTO " + table + " (objid, parentid) VALUES (?, ?)", id, id);
            for (Object[] r : rows("SELECT linekey, linetype FROM docmasklines WHERE maskno = ?", mask)) {
                String col = ((String) r[0]).toLowerCase();
                boolean numeric = intOf(r[1]) == NUMBER_LINE;
                if (col.matches("[a-z_][a-z0-9_]*")) {
                    exec("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + col + (numeric ? " DECIMAL(20, 6)" : " VARCHAR(255)"));
                    exec("UPDATE " + table + " SET " + col + " = ? WHERE objid = ?", numeric ? number(first.get(col)) : first.get(col), id);
                }
            }
        }
    }

    /** The value as a number ("," or "." as the decimal sign); null when it is none. */
    private static Double number(String data) {
        try {
            return data == null ? null : Double.valueOf(data.replace(',', '.'));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private DocMask readMask(String maskId) throws RemoteException {
        String col = maskId.matches("\\d+") ? "maskno" : maskId.startsWith("(") ? "maskguid" : "maskname";
        Object[] r = row("SELECT maskno, maskname, maskguid, dataorg FROM docmasks WHERE " + col + " = ?", maskId);
        if (r == null) {
            throw err(5004, "Mask " + maskId + " not found");
        }
        DocMask m = new DocMask();
        m.setId(intOf(r[0]));
        m.setName((String) r[1]);
        m.setGuid((String) r[2]);
        m.setDataOrganisation(intOf(r[3]));
        List<DocMaskLine> lines = new ArrayList<>();
        for (Object[] l : rows("SELECT lineid, linekey, linetype, dynkwl FROM docmasklines WHERE maskno = ? ORDER BY lineno, lineid", m.getId())) {
            DocMaskLine line = new DocMaskLine();
            line.setId(intOf(l[0]));
            line.setKey((String) l[1]);
            line.setType(intOf(l[2]));
            line.setDynKwlPath((String) l[3]);
            lines.add(line);
        }
        m.setLines(lines.toArray(new DocMaskLine[0]));
        return m;
    }

    private UserInfo readUser(int id) throws RemoteException {
        Object[] r = row("SELECT username, userguid, usertype, flags, flags2, userdesc, userprops, lastlogin FROM eloam.userdata WHERE userid = ?", id);
        if (r == null) {
            throw err(5004, "User " + id + " not found");
        }
        UserInfo u = new UserInfo();
        u.setId(id);
        u.setName((String) r[0]);
        u.setGuid((String) r[1]);
        u.setType(intOf(r[2]));
        u.setFlags(intOf(r[3]));
        u.setFlags2(intOf(r[4]));
        u.setDesc((String) r[5]);
        String[] props = r[6] == null ? new String[0] : new Gson().fromJson((String) r[6], String[].class);
        u.setUserProps(Arrays.copyOf(props, Math.max(4, props.length)));
        u.setLastLoginIso((String) r[7]);
        u.setGroupList(ints("SELECT groupid FROM eloam.usergroups WHERE userid = ? ORDER BY groupid", id).stream().mapToInt(Integer::intValue).toArray());
        for (Object[] p : rows("SELECT propname, propvalue FROM eloam.ldapuserprops WHERE userid = ?", id)) {
            u.getLdapProperties().put((String) p[0], (String) p[1]);
        }
        return u;
    }

    /** The groups of a user: direct ones, or all reached through groups of groups. */
    private Set<Integer> groupsOf(int userId, boolean recursive) throws RemoteException {
        Set<Integer> ret = new LinkedHashSet<>();
        List<Integer> todo = new ArrayList<>(Collections.singletonList(userId));
        while (!todo.isEmpty()) {
            for (int g : ints("SELECT groupid FROM eloam.usergroups WHERE userid = ?", todo.remove(0))) {
                if (ret.add(g) && recursive) {
                    todo.add(g);
                }
            }
        }
        return ret;
    }

    /** Active flows carry their sord, template and guid; node 0 is the start node and holds the flow's name. */
    private WFDiagram readDiagram(String table, int flowId) throws RemoteException {
        boolean active = !table.equals("workflowtempl");
        List<Object[]> rs = rows("SELECT w.wf_nodeid, w.wf_name, w.wf_type, w.wf_department, u.username, w.wf_properties, w.wf_comment, w.wf_onexit, "
                + "w.wf_formspec, w.wf_iconid" + (active ? ", w.wf_flow_name, w.wf_flowguid, w.wf_eloobjid, w.wf_template" : "")
                + " FROM " + table + " w LEFT JOIN eloam.userdata u ON u.userid = w.wf_department WHERE w.wf_flowid = ? ORDER BY w.wf_nodeid", flowId);
        if (rs.isEmpty()) {
            throw err(5004, "Workflow " + flowId + " not found");
        }
        WFDiagram d = new WFDiagram();
        d.setId(flowId);
        List<WFNode> nodes = new ArrayList<>();
        for (Object[] r : rs) {
            WFNode n = new WFNode();
            n.setId(intOf(r[0]));
            n.setName((String) r[1]);
            n.setType(intOf(r[2]));
            n.setUserId(intOf(r[3]));
            n.setUserName((String) r[4]);
            n.setProperties((String) r[5]);
            n.setComment((String) r[6]);
            n.setOnExit((String) r[7]);
            n.setFormSpec((String) r[8]);
            n.setIconId((String) r[9]);
            nodes.add(n);
        }
        d.setNodes(nodes.toArray(new WFNode[0]));
        Object[] first = rs.get(0);
        if (active) {
            d.setName((String) first[10]);
            d.setGuid((String) first[11]);
            d.setObjId(String.valueOf(first[12]));
            d.setTemplateId(intOf(first[13]));
            d.setTemplateName((String) value("SELECT wf_name FROM workflowtempl WHERE wf_flowid = ? AND wf_nodeid = 0", d.getTemplateId()));
        } else {
            d.setName((String) first[1]);
            d.setTemplateId(flowId);
            d.setTemplateName(d.getName());
        }
        List<WFNodeAssoc> assocs = new ArrayList<>();
        for (Object[] r : rows("SELECT wf_nodefrom, wf_nodeto, wf_type FROM wfassoc WHERE wf_flowid = ? ORDER BY wf_nodefrom, wf_nodeto", flowId)) {
            WFNodeAssoc a = new WFNodeAssoc();
            a.setNodeFrom(intOf(r[0]));
            a.setNodeTo(intOf(r[1]));
            a.setType(intOf(r[2]));
            assocs.add(a);
        }
        WFNodeMatrix matrix = new WFNodeMatrix();
        matrix.setAssocs(assocs.toArray(new WFNodeAssoc[0]));
        d.setMatrix(matrix);
        return d;
    }

    private WFEditNode editNode(int flowId, int nodeId) throws RemoteException {
        WFDiagram d = readDiagram("workflowactivedoc", flowId);
        List<Integer> succ = successors(flowId, nodeId);
        WFEditNode ret = new WFEditNode();
        List<WFNode> succNodes = new ArrayList<>();
        for (WFNode n : d.getNodes()) {
            if (n.getId() == nodeId) {
                ret.setNode(n);
            }
            if (succ.contains(n.getId())) {
                succNodes.add(n);
            }
        }
        ret.setSuccNodes(succNodes.toArray(new WFNode[0]));
        return ret;
    }

    // ---------------------------------------------------------------- workflow engine

    /** The node's row (wf_is_next, wf_onexit, wf_type); with mustBeActive it fails when the node is not active. */
    private Object[] activeNode(int flowId, int nodeId, boolean mustBeActive) throws RemoteException {
        Object[] r = row("SELECT wf_is_next, wf_onexit, wf_type FROM workflowactivedoc WHERE wf_flowid = ? AND wf_nodeid = ?", flowId, nodeId);
        if (r == null) {
            throw err(5004, "Workflow node " + flowId + "/" + nodeId + " not found");
        }
        if (mustBeActive && intOf(r[0]) != 1) {
            throw err(5005, "WF task is not active: " + flowId + "/" + nodeId);
        }
        return r;
    }

    private List<Integer> successors(int flowId, int nodeId) throws RemoteException {
        return ints("SELECT wf_nodeto FROM wfassoc WHERE wf_flowid = ? AND wf_nodefrom = ? ORDER BY wf_nodeto", flowId, nodeId);
    }

    private void nodeDone(int flowId, int nodeId) throws RemoteException {
        exec("UPDATE workflowactivedoc SET wf_is_next = 0, wf_terminate = ?, wf_userterminate = ? WHERE wf_flowid = ? AND wf_nodeid = ?",
                EloDate.parseDate(new Date()), myName(), flowId, nodeId);
    }

    /**
     * Activates nodes: person nodes (2) and sub-workflow calls (9) wait for a user; an end node (6)
     * finishes the flow; other nodes (start, decision, split/collect, cycle) pass on to their successors.
     */
    private void activate(int flowId, List<Integer> nodeIds, int depth) throws RemoteException {
        for (int nodeId : nodeIds) {
            int type = intOf(activeNode(flowId, nodeId, false)[2]);
            if (type == 2 || type == 9) {
                exec("UPDATE workflowactivedoc SET wf_is_next = 1, wf_activate = ?, wf_terminate = NULL, wf_userterminate = NULL "
                        + "WHERE wf_flowid = ? AND wf_nodeid = ?", EloDate.parseDate(new Date()), flowId, nodeId);
            } else if (type == 6) {
                nodeDone(flowId, nodeId);
                terminate(flowId);
                return;
            } else if (depth < 100) {
                nodeDone(flowId, nodeId);
                activate(flowId, successors(flowId, nodeId), depth + 1);
            }
        }
    }

    private void terminate(int flowId) throws RemoteException {
        exec("UPDATE workflowactivedoc SET wf_is_next = 0 WHERE wf_flowid = ?", flowId);
        exec("INSERT INTO workflowcompletiondoc SELECT * FROM workflowactivedoc WHERE wf_flowid = ?", flowId);
        exec("DELETE FROM workflowactivedoc WHERE wf_flowid = ?", flowId);
    }

    // ---------------------------------------------------------------- ids, locks, rights

    /** An object id: decimal, "(guid)", "OKEY:KEY=value", "FSPATH[(guid)]:/a/b" or "ARCPATH[(guid)]:¶a¶b". */
    private int sordId(String objId) throws RemoteException {
        if (objId == null || objId.isEmpty()) {
            throw err(5004, "No object id");
        }
        Object id;
        if (objId.matches("-?\\d+")) {
            id = value("SELECT objid FROM objekte WHERE objid = ?", Integer.parseInt(objId));
        } else if (objId.startsWith("(")) {
            id = value("SELECT objid FROM objekte WHERE objguid = ?", objId);
        } else if (objId.startsWith("OKEY:") && objId.contains("=")) {
            int eq = objId.indexOf('=');
            id = value("SELECT MIN(k.parentid) FROM objkeys k JOIN objekte o ON o.objid = k.parentid WHERE o.objstatus = 0 AND k.okeyname = ? AND k.okeydata = ?",
                    objId.substring(5, eq), objId.substring(eq + 1));
        } else if ((objId.startsWith("FSPATH") || objId.startsWith("ARCPATH")) && objId.contains(":")) {
            int colon = objId.indexOf(':');
            String start = objId.substring(objId.indexOf('[') > 0 && objId.indexOf('[') < colon ? objId.indexOf('[') + 1 : colon, colon).replace("]", "");
            id = start.isEmpty() ? Integer.valueOf(1) : value("SELECT objid FROM objekte WHERE objguid = ?", start);
            String path = objId.substring(colon + 1);
            for (String name : path.isEmpty() ? new String[0] : path.substring(1).split(Pattern.quote(path.substring(0, 1)))) {
                if (id != null && !name.isEmpty()) {
                    id = value("SELECT MIN(r.objectid) FROM relation r JOIN objekte o ON o.objid = r.objectid "
                            + "WHERE r.parentid = ? AND r.relstatus = 0 AND o.objstatus = 0 AND o.objshort = ?", id, name);
                }
            }
        } else {
            throw err(5005, "Invalid object id " + objId);
        }
        if (id == null) {
            throw err(5004, "Object " + objId + " not found");
        }
        return ((Number) id).intValue();
    }

    /** A user or group: decimal id, "(guid)", name, or account name (userProps[0]). */
    private int userId(String user) throws RemoteException {
        if (user == null || user.isEmpty()) {
            throw err(5004, "No user id");
        }
        Object id = user.matches("-?\\d+") ? value("SELECT userid FROM eloam.userdata WHERE userid = ?", Integer.parseInt(user))
                : user.startsWith("(") ? value("SELECT userid FROM eloam.userdata WHERE userguid = ?", user)
                : value("SELECT userid FROM eloam.userdata WHERE username = ?", user);
        if (id == null) {
            for (Object[] r : rows("SELECT userid, userprops FROM eloam.userdata WHERE userprops LIKE ?", "%" + user + "%")) {
                String[] props = new Gson().fromJson((String) r[1], String[].class);
                if (props.length > 0 && user.equalsIgnoreCase(props[0])) {
                    id = r[0];
                }
            }
        }
        if (id == null) {
            throw err(5004, "User " + user + " not found");
        }
        return ((Number) id).intValue();
    }

    /** A flow by id or "(guid)"; in the template table also by name. */
    private int flowId(String table, String flowId) throws RemoteException {
        Object id = null;
        if (flowId != null && flowId.matches("\\d+")) {
            id = value("SELECT wf_flowid FROM " + table + " WHERE wf_flowid = ? AND wf_nodeid = 0", Integer.parseInt(flowId));
        } else if (flowId != null && table.equals("workflowtempl")) {
            id = value("SELECT MIN(wf_flowid) FROM workflowtempl WHERE wf_name = ? AND wf_nodeid = 0", flowId);
        } else if (flowId != null && flowId.startsWith("(")) {
            id = value("SELECT MIN(wf_flowid) FROM workflowactivedoc WHERE wf_flowguid = ?", flowId);
        }
        if (id == null) {
            throw err(5004, "Workflow " + flowId + " not found");
        }
        return ((Number) id).intValue();
    }

    /** The objects below the parent, down to endLevel levels (all levels when endLevel < 1). */
    private Set<Integer> children(int parent, int endLevel) throws RemoteException {
        Set<Integer> ret = new HashSet<>();
        List<Integer> level = Collections.singletonList(parent);
        for (int depth = 1; !level.isEmpty() && (endLevel < 1 || depth <= endLevel); depth++) {
            List<Integer> next = new ArrayList<>();
            for (int p : level) {
                for (int c : ints("SELECT objectid FROM relation WHERE parentid = ? AND relstatus = 0", p)) {
                    if (ret.add(c)) {
                        next.add(c);
                    }
                }
            }
            level = next;
        }
        return ret;
    }

    private void lock(char kind, int id, LockZ lockZ) throws RemoteException {
        if (lockZ == null || lockZ == LockC.NO) {
            return;
        }
        if (lockZ != LockC.FORCE) {
            checkNotLocked(kind, id);
        }
        exec("DELETE FROM locks WHERE lockkind = ? AND lockid = ?", String.valueOf(kind), id);
        exec("INSERT INTO locks (lockkind, lockid, userid) VALUES (?, ?, ?)", String.valueOf(kind), id, me());
    }

    private void checkNotLocked(char kind, int id) throws RemoteException {
        Object[] holder = row("SELECT l.userid, u.username FROM locks l LEFT JOIN eloam.userdata u ON u.userid = l.userid "
                + "WHERE l.lockkind = ? AND l.lockid = ? AND l.userid <> ?", String.valueOf(kind), id, me());
        if (holder != null) {
            throw err(5022, "Locked by " + holder[1] + ": " + id);
        }
    }

    private void unlock(char kind, int id) throws RemoteException {
        exec("DELETE FROM locks WHERE lockkind = ? AND lockid = ? AND userid = ?", String.valueOf(kind), id, me());
    }

    private void requireAccess(int sordId, int right) throws RemoteException {
        if (!canAccess(sordId, right)) {
            throw err(2001, "No right " + right + " on object " + sordId);
        }
    }

    private void requireAdmin() throws RemoteException {
        if (conn != null && !isAdmin(me())) {
            throw err(2001, "Only an administrator can do this");
        }
    }

    /** Administrators may do anything; others need the right in an ACL entry of themselves, their groups or everyone. */
    private boolean canAccess(int sordId, int right) throws RemoteException {
        if (conn == null || isAdmin(me())) {
            return true;
        }
        if (principals == null) {
            principals = groupsOf(me(), true);
            principals.add(me());
            principals.add(userId(EVERYONE_GUID));
        }
        String acl = (String) value("SELECT objacl FROM objekte WHERE objid = ?", sordId);
        for (int i = 0; acl != null && i + 6 <= acl.length(); i += 6) {
            if (principals.contains(aclDigits(acl, i + 2, 4)) && (aclDigits(acl, i, 2) & right) != 0) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- ACL string codec

    /**
     * An ACL string is a row of 6-character entries: 2 characters access bits, 4 characters the
     * principal's id, each character 'A' + 5 bits, lowest bits first (everyone, 9999, is "PYJA").
     */
    static String encodeAcl(AclItem[] items) {
        StringBuilder sb = new StringBuilder();
        for (AclItem item : items) {
            for (int i = 0; i < 2; i++) {
                sb.append((char) ('A' + ((item.getAccess() >> (5 * i)) & 31)));
            }
            for (int i = 0; i < 4; i++) {
                sb.append((char) ('A' + ((item.getId() >> (5 * i)) & 31)));
            }
        }
        return sb.toString();
    }

    private AclItem[] decodeAcl(String acl) throws RemoteException {
        List<AclItem> ret = new ArrayList<>();
        for (int i = 0; acl != null && i + 6 <= acl.length(); i += 6) {
            AclItem item = new AclItem();
            item.setAccess(aclDigits(acl, i, 2));
            item.setId(aclDigits(acl, i + 2, 4));
            Object[] u = row("SELECT username, usertype FROM eloam.userdata WHERE userid = ?", item.getId());
            if (u != null) {
                item.setName((String) u[0]);
                item.setType(intOf(u[1]) == 1 ? 1 : 0);
            }
            ret.add(item);
        }
        return ret.toArray(new AclItem[0]);
    }

    private static int aclDigits(String acl, int start, int count) {
        int ret = 0;
        for (int i = 0; i < count; i++) {
            ret |= (acl.charAt(start + i) - 'A') << (5 * i);
        }
        return ret;
    }

    // ---------------------------------------------------------------- SQL helpers

    private IXServerEventsContext ec() {
        return conn == null ? null : conn.getContext();
    }

    private int me() {
        return conn == null ? 0 : conn.getUserId();
    }

    private String myName() {
        return conn == null ? null : conn.getUserName();
    }

    private static RemoteException err(int code, String msg) {
        return new RemoteException("[ELOIX:" + code + "]" + msg);
    }

    private static String newGuid() {
        return "(" + UUID.randomUUID().toString().toUpperCase() + ")";
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());
    }

    private static int intOf(Object o) {
        return o == null ? 0 : ((Number) o).intValue();
    }

    /** A search value as SQL text: '*' is the wildcard. */
    private static String literal(String text) {
        return "N'" + text.replace("'", "''").replace('*', '%') + "'";
    }

    private static String idList(Set<Integer> ids) {
        return ids.isEmpty() ? "1 = 0" : "objid in (" + String.join(", ", ids.stream().map(String::valueOf).toArray(String[]::new)) + ")";
    }

    private int nextId(String maxSql, Object... params) throws RemoteException {
        synchronized (host) {
            return intOf(value(maxSql, params)) + 1;
        }
    }

    private List<Object[]> rows(String sql, Object... params) throws RemoteException {
        if (conn != null && conn.isClosed()) {
            throw err(5000, "The session is closed");
        }
        try (Connection c = host.db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Object[]> ret = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int cols = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] r = new Object[cols];
                    for (int i = 0; i < cols; i++) {
                        r[i] = rs.getObject(i + 1);
                    }
                    ret.add(r);
                }
            }
            return ret;
        } catch (SQLException ex) {
            throw new RemoteException("[ELOIX:5000]" + ex.getMessage(), ex);
        }
    }

    private Object[] row(String sql, Object... params) throws RemoteException {
        List<Object[]> rs = rows(sql, params);
        return rs.isEmpty() ? null : rs.get(0);
    }

    private Object value(String sql, Object... params) throws RemoteException {
        Object[] r = row(sql, params);
        return r == null ? null : r[0];
    }

    private List<Integer> ints(String sql, Object... params) throws RemoteException {
        List<Integer> ret = new ArrayList<>();
        for (Object[] r : rows(sql, params)) {
            ret.add(intOf(r[0]));
        }
        return ret;
    }

    private void exec(String sql, Object... params) throws RemoteException {
        if (conn != null && conn.isClosed()) {
            throw err(5000, "The session is closed");
        }
        try (Connection c = host.db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new RemoteException("[ELOIX:5000]" + ex.getMessage(), ex);
        }
    }
}
