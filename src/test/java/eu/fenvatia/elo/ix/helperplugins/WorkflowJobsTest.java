/*
 * Calls the workflow plug-in functions against a repository and checks the resulting rows with
 * SQL. configure enables autoSetRights.json for documents and lists only the mask Basic entry,
 * which refSordSetsRights depends on. The tests start flows by checking in invoices or with
 * startWorkFlow, insert extra templates straight into workflowtempl and wfassoc, then compare
 * whole query results as strings built by column. forwardWithComment forwards node 1 of a flow
 * with a comment, and acl flattens an ACL into name:access pairs.
 */
package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elo.ix.client.AclItem;
import de.elo.ix.client.ForwardWorkflowNodeInfo;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.SordC;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Workflow jobs and the events around them: the workflow start on checkin (plugins.json of the
 * sample config), getWorkflows, getWorkflowDataView, forward/delegate/terminateWorkflow, the
 * comment of an ad hoc flow's node to the feed and of a note plug-in node to a note, and the
 * rights set on refSord (autoSetRights.json).
 */
public class WorkflowJobsTest extends RepositoryTestBase {

	@Override
	protected void configure(File configDir) throws Exception {
		// The '+' entry for Basic entry is the only mask named, so a sord with another mask gets
		// no rights when it is referenced.
		Files.writeString(new File(configDir, "fenvatia/autoSetRights.json").toPath(), j("{enabled:true,applyForDocuments:true,applyForMasks:{'Basic entry':'+'}}"));
	}

	/**
	 * deepToString turns the row arrays into nested brackets, for example two rows become
	 * [[Approval of 4711, 4], [Approval of 9001, 7]], with null printed as null.
	 */
	private String column(String sql) throws Exception {
		return Arrays.deepToString(query(sql));
	}

	private void forwardWithComment(int flowId, String comment) throws Exception {
		// The comment is placed between single quotes in the JSON text, and node 1 of the flow is
		// forwarded.
		admin.ix().forwardWorkflowNode(flowId, 1, fromJson("{node:{id:1,comment:'" + comment + "'}}", ForwardWorkflowNodeInfo.class), LockC.NO);
	}

	@Test
	public void checkinStartsWorkflow() throws Exception {
		int bob = user("bob");
		int doc = invoice(1, "A", "4711");
		// An invoice without INVNO starts no flow, and the later check-in of doc as A2 with the
		// same INVNO 4711 starts no second one.
		invoice(1, "B", null);
		checkin(admin, "{id:" + doc + ",parentId:1,name:'A2',mask:1,type:254,objKeys:[{name:'INVNO',data:['4711']}]}");
		// bob may write into his inbox but not read what he put there: the start is retried as the Administrator
		int inbox = checkin(admin, "{parentId:1,name:'Inbox',type:1,aclItems:[{id:" + bob + ",access:2}]}");
		// Bob has only access 2 on the inbox, yet his check-in still yields a flow for 9001.
		checkin(host.login("bob", "bob", "WebClient", "127.0.0.1"), "{parentId:" + inbox + ",name:'C',mask:1,type:254,objKeys:[{name:'INVNO',data:['9001']}]}");
		// Only the start node rows (nodeid 0) are counted, one per flow: 4711 on object 4 and 9001
		// on object 7.
		assertEquals("[[Approval of 4711, 4], [Approval of 9001, 7]]", column("SELECT wf_flow_name, wf_eloobjid FROM workflowactivedoc WHERE wf_nodeid = 0 ORDER BY wf_flowid"));
	}

	@Test
	public void getWorkflowsAndDataView() throws Exception {
		int a = invoice(1, "A", "4711");
		invoice(1, "B", "4712");
		// templateNames filters the flows by template, and any name without a template comes back
		// under missingTemplateNames rather than failing the call.
		JsonObject res = parse(call(admin, "SWXTools_OSGI_getWorkflows", j("{userId:'Administrator',includeDeputies:false,templateNames:['Approval','nope']}")));
		assertEquals(j("[[2,1,'Approval of 4711','Approve',4,1,1,1,null,1],[3,1,'Approval of 4712','Approve',5,1,1,1,null,1]]"), res.get("data").toString());
		assertEquals("[\"nope\"]", res.get("missingTemplateNames").toString());
		// The older Any function takes the user as id "1" and finds both Approval flows; in the
		// call below, the GUID of invoice a as a fifth argument narrows the result to its single
		// flow.
		assertEquals(2, ((Object[]) any(admin, "SWXTools_getWorkflows", new Object[] {"1", false, "Approval", false})).length);
		assertEquals(1, ((Object[]) any(admin, "SWXTools_OSGI_getWorkflows_Any", new Object[] {"Administrator", false, "Approval", false, guid(a)})).length);

		// a task of the Administrators group counts only with includeGroups
		sql("UPDATE workflowactivedoc SET wf_department = 9998 WHERE wf_flowid = 3");
		assertEquals(1, ((Object[]) any(admin, "SWXTools_OSGI_getWorkflows_Any", new Object[] {"Administrator", false, "", false})).length);
		assertEquals(2, ((Object[]) any(admin, "SWXTools_OSGI_getWorkflows_Any", new Object[] {"Administrator", true, "", false})).length);

		// bob stands in for the Administrator (substitution flags 8 | 64, from 2020 on): by default he sees the Administrator's tasks
		int bob = user("bob");
		// Flags 72 is 8 plus 64, and the period starts on 2020-01-01 with no end.
		sql("INSERT INTO eloam.substitutions (guid, userid, substituteid, flags) VALUES ('S1', 1, " + bob + ", 72)");
		sql("INSERT INTO eloam.substitutionperiod (substitutionguid, startdateiso) VALUES ('S1', '20200101000000')");
		IXConnection bobConn = host.login("bob", "bob", "WebClient", "127.0.0.1");
		// Only flow 2 shows, because flow 3 now belongs to group 9998; an empty parameter gives
		// the same [2] as includeDeputies:true, while false gives [].
		assertEquals("[2]", flowIds(bobConn, ",includeDeputies:true"));
		assertEquals("[2]", flowIds(bobConn, ""));
		assertEquals("[]", flowIds(bobConn, ",includeDeputies:false"));
		// before version 12 a substitution of mode 5 takes the group tasks in too
		sql("INSERT INTO eloam.usergroups (userid, groupid) VALUES (" + bob + ", 904)");
		// Flow 3 is moved to group 904, which bob has just joined, so a mode 5 substitution can
		// reach it.
		sql("UPDATE workflowactivedoc SET wf_department = 904 WHERE wf_flowid = 3");
		sql("INSERT INTO eloam.uservert (modus, source, dest) VALUES (5, 1, " + bob + ")");
		// The version is static state, so it is set back to 12 right after the check to keep other
		// tests on version 12.
		GlobalValues.IndexServerMajorVersion = 11;
		assertEquals(2, parse(call(bobConn, "SWXTools_OSGI_getWorkflows", j("{userId:'bob'}"))).getAsJsonArray("data").size());
		GlobalValues.IndexServerMajorVersion = 12;

		// The data view returns one flat JSON record per task, with keys prefixed workflow., sord.
		// and objKey.
		String view = (String) call(admin, "SWXTools_OSGI_getWorkflowDataView", j("{workflowParameters:{userId:'Administrator',includeDeputies:false}}"));
		JsonObject rec = JsonParser.parseString(view).getAsJsonArray().get(0).getAsJsonObject();
		// The fields are joined with | so that one assertion compares flow, node, user, document,
		// GUID and INVNO together.
		assertEquals("2|1|Approve|Administrator|A|" + guid(a) + "|4711", rec.get("workflow.flowId").getAsInt() + "|" + rec.get("workflow.nodeId").getAsInt() + "|"
				+ rec.get("workflow.nodeName").getAsString() + "|" + rec.get("workflow.userName").getAsString() + "|" + rec.get("sord.name").getAsString() + "|"
				+ rec.get("sord.guid").getAsString() + "|" + rec.get("objKey.INVNO").getAsString());
	}

	/**
	 * Builds the getWorkflows argument from the connection's user name plus the optional extra
	 * field, and collects the first column of each row, the flow id, into a string like [2].
	 */
	private String flowIds(IXConnection conn, String para) throws Exception {
		List<Object> ids = new ArrayList<>();
		parse(call(conn, "SWXTools_OSGI_getWorkflows", j("{userId:'" + conn.getUserName() + "'" + para + "}"))).getAsJsonArray("data").forEach(row -> ids.add(row.getAsJsonArray().get(0)));
		return ids.toString();
	}

	@Test
	public void forwardDelegateTerminate() throws Exception {
		int bob = user("bob");
		int doc = invoice(1, "A", "4711");
		invoice(1, "B", "4712");
		invoice(1, "C", "4713");
		// Flow 10, Split, branches from node 1 (Sort) to nodes 2 (Left) and 3 (Right), which both
		// lead to node 4 (End).
		sql("INSERT INTO workflowtempl (wf_flowid, wf_nodeid, wf_name, wf_type, wf_department) VALUES (10, 0, 'Split', 1, 1), (10, 1, 'Sort', 2, 1),"
				+ " (10, 2, 'Left', 2, 1), (10, 3, 'Right', 2, 1), (10, 4, 'End', 6, 1)");
		sql("INSERT INTO wfassoc (wf_flowid, wf_nodefrom, wf_nodeto) VALUES (10, 0, 1), (10, 1, 2), (10, 1, 3), (10, 2, 4), (10, 3, 4)");

		// The note colour #FF0000 is stored as the int 0xFFFF0000, which is -65536.
		assertEquals("2", call(admin, "SWXTools_OSGI_forwardWorkflow_String", j("{workflowId:'2',nodeId:1,noteText:'ok',noteColor:'#FF0000'}")));
		assertEquals("[[2]]", column("SELECT DISTINCT wf_flowid FROM workflowcompletiondoc"));
		assertEquals("[[" + doc + ", 3, -65536, ok]]", column("SELECT objid, notetype, notecolor, notedesc FROM notes"));

		// only the successor named in activationNodes goes on
		int split = admin.ix().startWorkFlow("Split", "S", Integer.toString(doc));
		// The lower-case name right still selects node Right (id 3), and only that node becomes
		// the next one.
		assertEquals("3", call(admin, "SWXTools_OSGI_forwardWorkflow_String", j("{workflowId:'" + split + "',nodeId:1,activationNodes:['right']}")));
		assertEquals("[[3]]", column("SELECT wf_nodeid FROM workflowactivedoc WHERE wf_is_next = 1 AND wf_flowid = " + split));

		// a delegation to an unknown user changes nothing
		assertTrue(((String) any(admin, "SWXTools_OSGI_delegateWorkflow", j("{workflowId:'3',nodeId:1,delegateUsers:['nobody'],delegateNodeName:'Check'}"))).contains("nobody"));
		assertEquals("[[2]]", column("SELECT wf_nodeto FROM wfassoc WHERE wf_flowid = 3 AND wf_nodefrom = 1"));
		assertEquals("OK", any(admin, "SWXTools_OSGI_delegateWorkflow", j("{workflowId:'3',nodeId:1,delegateUsers:['bob'],delegateNodeName:'Check'}")));
		// After the delegation, the only next node of flow 3 is Check, assigned to bob.
		assertEquals("[[Check, " + bob + "]]", column("SELECT wf_name, wf_department FROM workflowactivedoc WHERE wf_is_next = 1 AND wf_flowid = 3"));
		// The Any form reports this failed forward as text starting with ERRFORWARD: instead of
		// throwing.
		assertTrue(((String) any(admin, "SWXTools_OSGI_forwardWorkflow", j("{workflowId:'3',nodeId:1}"))).startsWith("ERRFORWARD: "));

		// bob forwards the Administrator's node: he takes it first
		IXConnection bobConn = host.login("bob", "bob", "WebClient", "127.0.0.1");
		assertEquals("2", call(bobConn, "SWXTools_OSGI_forwardWorkflow_String", j("{workflowId:'4',nodeId:1}")));
		// The completion row of node 1 records bob as both department and terminating user, so bob
		// took over the node before forwarding it.
		assertEquals("[[" + bob + ", bob]]", column("SELECT wf_department, wf_userterminate FROM workflowcompletiondoc WHERE wf_flowid = 4 AND wf_nodeid = 1"));

		// A successful terminate returns an empty string; the call below on the same flow returns
		// text containing not found.
		assertEquals("", any(admin, "SWXTools_OSGI_terminateWorkflow", new Object[] {split}));
		assertEquals("[]", column("SELECT wf_flowid FROM workflowactivedoc WHERE wf_flowid = " + split));
		assertTrue(((String) any(admin, "SWXTools_OSGI_terminateWorkflow", new Object[] {split})).contains("not found"));
	}

	@Test
	public void nodeCommentToFeedOrNote() throws Exception {
		int doc = invoice(1, "A", null);
		// Both new templates have wf_onexit NULL; flow -2 is the ad hoc template, and node 1 of
		// flow 10 names the note plug-in.
		sql("INSERT INTO workflowtempl (wf_flowid, wf_nodeid, wf_name, wf_type, wf_department, wf_onexit) VALUES (-2, 0, 'Ad hoc', 1, 1, NULL),"
				+ " (-2, 1, 'Review', 2, 1, NULL), (-2, 2, 'End', 6, 1, NULL), (10, 0, 'Noted', 1, 1, NULL),"
				+ " (10, 1, 'Sign', 2, 1, 'eu.fenvatia.elo.ix.helperplugins/workflowCommentToNotePlugin'), (10, 2, 'End', 6, 1, NULL)");
		sql("INSERT INTO wfassoc (wf_flowid, wf_nodefrom, wf_nodeto) VALUES (-2, 0, 1), (-2, 1, 2), (10, 0, 1), (10, 1, 2)");
		int adHoc = admin.ix().startWorkFlow("Ad hoc", "Review it", Integer.toString(doc));
		int approval = admin.ix().startWorkFlow("Approval", "Approve it", Integer.toString(doc));
		int noted = admin.ix().startWorkFlow("Noted", "Sign it", Integer.toString(doc));
		// The feed plug-in appears on the active node of the ad hoc flow although its template had
		// none, while the Approval flow's node keeps null.
		assertEquals("[[" + adHoc + ", eu.fenvatia.elo.ix.helperplugins/workflowCommentToFeedPlugin], [" + approval + ", null], [" + noted
				+ ", eu.fenvatia.elo.ix.helperplugins/workflowCommentToNotePlugin]]", column("SELECT wf_flowid, wf_onexit FROM workflowactivedoc WHERE wf_nodeid = 1 ORDER BY wf_flowid"));

		forwardWithComment(adHoc, "Looks fine");
		forwardWithComment(approval, "Not to the feed");
		forwardWithComment(noted, "Signed");
		// Only the ad hoc flow's comment reaches the feed, and only the note plug-in node's
		// comment becomes a note.
		assertEquals("[[" + guid(doc) + ", UserComment, Looks fine]]", column("SELECT objguid, actiontype, actiontext FROM feedactionhist"));
		assertEquals("[[" + doc + ", 3, Signed]]", column("SELECT objid, notetype, notedesc FROM notes"));
	}

	@Test
	public void refSordSetsRights() throws Exception {
		int bob = user("bob");
		// Team gives bob read access 1 and the Administrator 63; Box sits below a folder named
		// Abteilungspostfach.
		int team = checkin(admin, "{parentId:1,name:'Team',type:1,aclItems:[{id:" + bob + ",access:1},{id:1,access:63}]}");
		int box = checkin(admin, "{parentId:" + checkin(admin, "{parentId:1,name:'Abteilungspostfach',type:1}") + ",name:'Box',type:1,aclItems:[{id:" + bob + ",access:1}]}");
		int doc = checkin(admin, "{parentId:1,name:'Doc',type:254}");
		int doc2 = checkin(admin, "{parentId:1,name:'Doc2',type:254}");
		int inv = invoice(1, "Inv", null);
		admin.ix().refSord(null, Integer.toString(team), Integer.toString(doc), -1);
		admin.ix().refSord(null, Integer.toString(box), Integer.toString(doc2), -1);
		admin.ix().refSord(null, Integer.toString(team), Integer.toString(inv), -1);
		// the ACL of the new parent joins the sord's, without everyone
		assertEquals("bob:1,Administrator:63", acl(doc));
		// not below an "Abteilungspostfach", not for a mask left out of applyForMasks
		assertEquals("Everyone:63", acl(doc2));
		// The invoice's mask is left out of applyForMasks, so its ACL stays Everyone:63 even below
		// Team.
		assertEquals("Everyone:63", acl(inv));
	}

	private String acl(int id) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Pairs are joined in the order the sord's ACL returns them, for example
		// bob:1,Administrator:63.
		for (AclItem item : admin.ix().checkoutSord(Integer.toString(id), SordC.mbAll, LockC.NO).getAclItems()) {
			sb.append(sb.length() > 0 ? "," : "").append(item.getName()).append(':').append(item.getAccess());
		}
		return sb.toString();
	}
}
