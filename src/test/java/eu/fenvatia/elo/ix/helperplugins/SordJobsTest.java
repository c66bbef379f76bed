/*
 * Runs the plugin's jobs on sords against a repository filled per test. Each test checks in sords
 * as the Administrator with the base class's JSON helpers (j turns ' into "), then calls the
 * plugin either with Any-wrapped argument arrays through any or with JSON strings through call.
 * The results are compared with guids, checkouts, workflow nodes or plain SQL. Tests that check
 * rights log in a second user with host.login and repeat the same calls as that user.
 */
package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.SordC;
import de.elo.ix.client.WFDiagramC;
import de.elo.ix.client.WFTypeC;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Jobs on sords: findSords/countSords (with the ### search of onBeforeFindSordsInternalSQL),
 * copyParentACL, getArcPaths, checkoutTest(Admin), get/setObjectInfo, makeExportBatchFolder.
 */
public class SordJobsTest extends RepositoryTestBase {

	@Test
	public void findAndCountSords() throws Exception {
		// Three invoices, one without an invoice number; the sord named Other has a matching INVNO
		// but not the Invoice mask, so it must never be found.
		int a = invoice(1, "A", "4711");
		int b = invoice(1, "B", "4712");
		int c = invoice(1, "C", null);
		checkin(admin, "{parentId:1,name:'Other',type:254,objKeys:[{name:'INVNO',data:['4711']}]}");

		// Arguments are the mask name, the key names and their values in the same order; 47*
		// matches 4711 and 4712, and the result holds the guids.
		Object[] found = (Object[]) any(admin, "SWXTools_OSGI_findSords", new Object[] {"Invoice", new Object[] {"INVNO"}, new Object[] {"47*"}});
		assertArrayEquals(new Object[] {guid(a), guid(b)}, found);
		// With the mask alone every invoice is found, the one without INVNO too.
		assertEquals(3, ((Object[]) any(admin, "SWXTools_OSGI_findSords", new Object[] {"Invoice"})).length);
		// A fourth element caps the number of results.
		assertEquals(1, ((Object[]) any(admin, "SWXTools_OSGI_findSords", new Object[] {"Invoice", new Object[] {"INVNO"}, new Object[] {"47*"}, 1})).length);
		// ### finds the sords without a value
		assertArrayEquals(new Object[] {guid(c)}, (Object[]) any(admin, "SWXTools_OSGI_findSords", new Object[] {"Invoice", new Object[] {"INVNO"}, new Object[] {"###"}}));

		// countSords takes the same arguments as findSords.
		assertEquals(2, any(admin, "SWXTools_OSGI_countSords", new Object[] {"Invoice", new Object[] {"INVNO"}, new Object[] {"47*"}}));
		assertEquals(0, any(admin, "SWXTools_OSGI_countSords", new Object[] {"Invoice", new Object[] {"INVNO"}, new Object[] {"9"}}));
		// without a max, all of them
		sql("INSERT INTO objekte (objid, objparent, objmask, objtype, objguid) SELECT 1000 + x, 1, 1, 254, '(G' || x || ')' FROM SYSTEM_RANGE(1, 101)");
		// The rows inserted by SQL carry the same mask as the invoices: 3 + 101 = 104, more than
		// any small default limit would allow.
		assertEquals(104, any(admin, "SWXTools_OSGI_countSords", new Object[] {"Invoice"}));
		// One key name but no value: the lengths differ and the call fails with this message.
		Exception ex = assertThrows(Exception.class, () -> any(admin, "SWXTools_OSGI_findSords", new Object[] {"Invoice", new Object[] {"INVNO"}, new Object[] {}}));
		assertEquals("Keys.length <> Vals.length", ex.getMessage());
	}

	@Test
	public void aclPathsAndCheckoutTests() throws Exception {
		int bob = user("bob");
		// bob has an entry in Team's ACL but, below, none in Doc's.
		int team = checkin(admin, "{parentId:1,name:'Team',type:1,aclItems:[{id:" + bob + ",access:1},{id:1,access:63}]}");
		int other = checkin(admin, "{parentId:1,name:'Other',type:1}");
		int doc = checkin(admin, "{parentId:" + team + ",name:'Doc',type:254,aclItems:[{id:1,access:63}]}");
		// The reference puts Doc under Other as well, which gives it a second archive path.
		admin.ix().refSord(null, Integer.toString(other), Integer.toString(doc), -1);
		IXConnection bobConn = host.login("bob", "bob", "WebClient", "127.0.0.1");

		// bob may not read the document yet; the admin variant checks out as the Administrator
		assertThrows(Exception.class, () -> any(bobConn, "SWXTools_OSGI_checkoutTest", new Object[] {Integer.toString(doc)}));
		// The Admin variant checks out as the Administrator, so bob gets 1 without read rights.
		assertEquals("1", any(bobConn, "SWXTools_OSGI_checkoutTestAdmin", new Object[] {Integer.toString(doc)}));

		// nor may he see its paths or change its rights; the Administrator copies the parent's ACL
		assertThrows(Exception.class, () -> any(bobConn, "SWXTools_OSGI_getArcPaths", Integer.toString(doc)));
		assertThrows(Exception.class, () -> any(bobConn, "SWXTools_OSGI_copyParentACL", Integer.toString(doc)));
		// Doc gets Team's ACL, which holds bob's entry, so his checkout then succeeds.
		assertEquals("OK", any(admin, "SWXTools_OSGI_copyParentACL", Integer.toString(doc)));
		assertEquals("1", any(bobConn, "SWXTools_OSGI_checkoutTest", new Object[] {Integer.toString(doc)}));

		// Each path is [path text, ids, names, guids]; the path under Team, Doc's parent, comes
		// before the one from the reference.
		Object[] paths = (Object[]) any(admin, "SWXTools_OSGI_getArcPaths", Integer.toString(doc));
		assertEquals("[[/Team, [" + team + "], [Team], [" + guid(team) + "]], [/Other, [" + other + "], [Other], [" + guid(other) + "]]]",
				Arrays.deepToString(paths));
	}

	@Test
	public void setAndGetObjectInfo() throws Exception {
		int bob = user("bob");
		int doc = invoice(1, "Invoice 4711", "4711");
		// Keys are named with the IX_GRP_ prefix, rights as letters, and map values and blobs as
		// separate maps.
		String res = (String) call(admin, "SWXTools_OSGI_setObjectInfo_String", j("{objectId:'" + doc + "',memo:'Paid',shortName:'Renamed',"
				+ "objKeys:{IX_GRP_INVNO:['4799'],IX_GRP_NOTE:['n1','n2']},aclItems:[{userName:'bob',rights:'RL'}],"
				+ "mapValues:{K1:'v1'},mapBlobs:{B1:'blob text'}}"));
		// The result lists one code per kind of change.
		assertEquals(j("{'resultCode':['SordChanged','ACLChanged'],'sordId':" + doc + "}"), res);
		JsonObject info = parse(call(admin, "SWXTools_OSGI_getObjectInfo", j("{objectId:'" + doc + "',includeMemo:true,includeAclItems:true,mapFields:['K1','B1']}")));
		assertEquals(j("{'IX_GRP_INVNO':['4799'],'IX_GRP_NOTE':['n1','n2']}"), info.get("objKeys").toString());
		assertEquals("Paid", info.get("memo").getAsString());
		// The ACL lists bob's new entry, followed by an entry for the Administrator.
		assertEquals(j("[{'userName':'bob','rights':'RL'},{'userName':'Administrator','rights':'RWELDP'}]"), info.get("aclItems").toString());
		assertEquals(j("{'K1':'v1'}"), info.get("mapValues").toString());
		assertEquals(j("{'B1':'blob text'}"), info.get("mapBlobs").toString());
		// shortName sets the sord's name.
		assertEquals("Renamed", admin.ix().checkoutSord(Integer.toString(doc), SordC.mbAll, LockC.NO).getName());

		// only the ACL, by a user who is not the administrator
		IXConnection bobConn = host.login("bob", "bob", "WebClient", "127.0.0.1");
		// bob, who is not the administrator, changes the ACL here, and only ACLChanged is
		// reported.
		assertEquals(j("{'resultCode':['ACLChanged'],'sordId':" + doc + "}"), call(bobConn, "SWXTools_OSGI_setObjectInfo_String", j("{objectId:'" + doc + "',aclItems:[{userName:'Administrator'}]}")));
		// only the ACL, then nothing
		assertTrue(((String) call(admin, "SWXTools_OSGI_setObjectInfo_String", j("{objectId:'" + doc + "',aclItems:[{userName:'Administrator'}]}"))).contains(j("['ACLChanged']")));
		// An objectId alone changes nothing and reports NoChange.
		assertTrue(((String) call(admin, "SWXTools_OSGI_setObjectInfo_String", j("{objectId:'" + doc + "'}"))).contains("NoChange"));
		// an unknown user in the ACL, an unknown workflow: errors
		assertTrue(((String) call(admin, "SWXTools_OSGI_setObjectInfo_String", j("{objectId:'" + doc + "',aclItems:[{userName:'nosuch'}]}"))).contains("Error"));
		// An unknown workflow is reported as Error in the result, not thrown.
		assertTrue(((String) call(admin, "SWXTools_OSGI_setObjectInfo_String", j("{objectId:'" + doc + "',workflowId:'999',objKeys:{IX_WF_NODE_APPROVE:['bob']}}"))).contains("Error"));

		// "-1" creates a sord of the mask
		JsonObject created = parse(call(admin, "SWXTools_OSGI_setObjectInfo_String", j("{objectId:'-1',maskId:'Invoice',objKeys:{IX_GRP_INVNO:['5000']}}")));
		// The new sord's id comes from sordId in the result of the call with objectId -1.
		info = parse(call(admin, "SWXTools_OSGI_getObjectInfo", j("{objectId:'" + created.get("sordId") + "'}")));
		assertEquals("Invoice", info.get("maskName").getAsString());
		assertEquals(j("{'IX_GRP_INVNO':['5000']}"), info.get("objKeys").toString());

		// the node user of the workflow the checkin started (flow 2), with map values of the active flow
		String any = (String) any(admin, "SWXTools_OSGI_setObjectInfo", j("{objectId:'" + doc + "',workflowId:'2',objKeys:{IX_WF_NODE_APPROVE:['bob']},"
				+ "mapDomain:'wfactive',mapValues:{STEP:'1'}}"));
		// The Any form gives the same JSON result; IX_WF_NODE_ keys set node users of the
		// workflow.
		assertEquals(j("{'resultCode':['WorkflowChanged'],'sordId':" + doc + "}"), any);
		// With workflowId and nodeId the info describes that node: its user, its map values, its
		// successors and the object of the flow.
		info = parse(call(admin, "SWXTools_OSGI_getObjectInfo", j("{workflowId:'2',nodeId:1,mapDomain:'wfactive',mapFields:['STEP']}")));
		assertEquals("[\"bob\"]", info.getAsJsonObject("objKeys").get("IX_WF_NODE_APPROVE").toString());
		assertEquals(j("{'STEP':'1'}"), info.get("mapValues").toString());
		assertEquals("Done", info.getAsJsonArray("workflowSuccessorNodes").get(0).getAsJsonObject().get("name").getAsString());
		assertEquals(Integer.toString(doc), info.get("objectId").getAsString());
		// a node that is not active needs to be accepted first
		assertTrue(parse(call(admin, "SWXTools_OSGI_getObjectInfo", j("{workflowId:'2',nodeId:0}"))).get("workflowNeedsAccept").getAsBoolean());
		// The second node of the active flow now has bob's user id.
		assertEquals(bob, admin.ix().checkoutWorkFlow("2", WFTypeC.ACTIVE, WFDiagramC.mbAll, LockC.NO).getNodes()[1].getUserId());
		// the node user alone, without an object
		assertEquals(j("{'resultCode':['WorkflowChanged']}"), call(admin, "SWXTools_OSGI_setObjectInfo_String", j("{workflowId:'2',objKeys:{IX_WF_NODE_APPROVE:['Administrator']}}")));
		// Without an objectId the node user is still changed, here back to the Administrator's id
		// 1.
		assertEquals(1, admin.ix().checkoutWorkFlow("2", WFTypeC.ACTIVE, WFDiagramC.mbAll, LockC.NO).getNodes()[1].getUserId());
	}

	@Test
	public void buildRecordType() throws Exception {
		// A record folder with 201 child folders below it.
		int folder = checkin(admin, "{parentId:1,name:'Record',type:1}");
		for (int i = 0; i < 201; i++) {
			checkin(admin, "{parentId:" + folder + ",name:'F" + i + "',type:1}");
		}
		// more structures than one page of the search
		assertEquals("1", assertTimeoutPreemptively(Duration.ofSeconds(30), () -> call(admin, "SWXTools_OSGI_buildRecordType_String", j("{inputObjectId:'" + folder + "'}"))));
	}

	@Test
	public void makeExportBatchFolder() throws Exception {
		int a = invoice(1, "A", null);
		int b = invoice(1, "B", null);
		// objectIds may mix ids and guids; the folder name joins prefix, the affix as a date
		// pattern and the user name with underscores.
		JsonObject res = parse(call(admin, "SWXTools_OSGI_makeExportBatchFolder", j("{parentId:'1',objectIds:['" + a + "','" + guid(b) + "'],prefix:'EXP',affix:'yyyy',appendUserName:true}")));
		String folder = res.get("objId").getAsString();
		String name = "EXP_" + new SimpleDateFormat("yyyy").format(new Date()) + "_Administrator";
		assertEquals(name, admin.ix().checkoutSord(folder, SordC.mbAll, LockC.NO).getName());
		// The second ref path of B is the reference into the new folder.
		assertEquals("/" + name, admin.ix().checkoutSord(Integer.toString(b), SordC.mbAll, LockC.NO).getRefPaths()[1].getPathAsString());

		// a reference that fails removes the folder again and fails the call
		assertThrows(Exception.class, () -> call(admin, "SWXTools_OSGI_makeExportBatchFolder", j("{parentId:'1',objectIds:['" + a + "','(missing)'],fullName:'Batch'}")));
		// The failed call leaves the folder's row in objekte, so its objstatus is checked instead
		// of its absence.
		assertEquals(1, query("SELECT objstatus FROM objekte WHERE objshort = 'Batch'")[0][0]);

		// An empty objectIds list or a missing parentId fails the call.
		assertThrows(Exception.class, () -> call(admin, "SWXTools_OSGI_makeExportBatchFolder", j("{parentId:'1',objectIds:[]}")));
		assertThrows(Exception.class, () -> call(admin, "SWXTools_OSGI_makeExportBatchFolder", j("{objectIds:['" + a + "']}")));
	}
}
