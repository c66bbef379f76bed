package eu.fenvatia.elo.ix.helperplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * getDynamicKeywords_String and the keyword lists the host opens through the
 * DynamicKeywordEventsFactory: dynkwl.findinfo (sample invoices.json and one with a filter key)
 * and dynkwl.sqlquery (sample invoices.js, a script whose sqlString is a function and one whose
 * sqlString is put together from strings).
 */
public class KeywordListJobsTest extends RepositoryTestBase {

	@Override
	protected void configure(File configDir) throws Exception {
		Files.writeString(new File(configDir, "fenvatia/dynkwl.findinfo/open.json").toPath(), j("{findInfo:{findByIndex:{maskId:'Invoice'}},"
				+ "filterKeyNames:['STATUS'],keyNames:['Sord.nameWithObjId'],headerNames:['Name'],resultKeyNames:['REFINV']}"));
		Files.writeString(new File(configDir, "fenvatia/dynkwl.sqlquery/bynumber.js").toPath(), "function getDataDefinition() { return [{"
				+ " tableName: 'objkeys', columns: { INVSQL: 'okeydata' }, sqlString: function (ec, sord, key, settings) {"
				+ " return \"SELECT okeydata FROM objkeys WHERE okeyname = 'INVNO' AND okeydata LIKE '{\" + key + \"}%' AND '\" + sord.getMaskName() + \"' = 'Invoice'\"; } }]; }");
		Files.writeString(new File(configDir, "fenvatia/dynkwl.sqlquery/desc.js").toPath(),
				"function getDataDefinition() { return [{ tableName: 'objekte', columns: { INVDESC: 'objdesc' }, criteria: ['objid = 1'] }]; }");
		Files.writeString(new File(configDir, "fenvatia/dynkwl.sqlquery/credits.js").toPath(), "var table = 'objekte'; function getDataDefinition() { return [{"
				+ " tableName: table, columns: { INVCRED: 'objshort' }, headers: ['Credit'], sqlString: 'SELECT objshort FROM ' + table + \" WHERE objshort LIKE 'Credit%'\" }]; }");
	}

	@BeforeEach
	public void seed() throws Exception {
		sql("INSERT INTO docmasklines (lineid, maskno, lineno, linekey, dynkwl) VALUES (2, 1, 1, 'REFINV', 'x/dynkwl.findinfo/invoices'),"
				+ " (3, 1, 2, 'INVNAME', 'x/dynkwl.sqlquery/invoices'), (4, 1, 3, 'INVSQL', 'x/dynkwl.sqlquery/bynumber'),"
				+ " (5, 1, 4, 'OPENINV', 'x/dynkwl.findinfo/open'), (6, 1, 5, 'NOLIST', 'x/dynkwl.findinfo/missing'),"
				+ " (7, 1, 6, 'INVDESC', 'x/dynkwl.sqlquery/desc'), (8, 1, 7, 'INVCRED', 'x/dynkwl.sqlquery/credits')");
		invoice(1, "Invoice 4711", "4711");
		invoice(1, "Invoice 4712", "4712");
		checkin(admin, "{parentId:1,name:'Invoice 5001',mask:1,type:254,objKeys:[{name:'INVNO',data:['5001']},{name:'STATUS',data:['open']}]}");
		invoice(1, "Credit 6001", "6001");
	}

	private JsonObject list(String groupName, String searchValue, String objKeys) throws Exception {
		return parse(call(admin, "SWXTools_OSGI_getDynamicKeywords_String", j("{docMask:'Invoice',groupName:'" + groupName + "',sordId:'-1',searchValue:'"
				+ searchValue + "',objKeys:{" + objKeys + "}}")));
	}

	@Test
	public void findInfoList() throws Exception {
		assertEquals(j("{'title':'Invoices','message':'','table':[{'Sord.name':'Invoice 4711','ObjKey.INVNO':'4711'},"
				+ "{'Sord.name':'Invoice 4712','ObjKey.INVNO':'4712'},{'Sord.name':'Invoice 5001','ObjKey.INVNO':'5001'}],"
				+ "'captions':['Invoice number','Name'],'keyNames':['ObjKey.INVNO','Sord.name']}"), list("REFINV", "Inv*", "").toString());
		// a trailing " (id)" of the value is cut off
		assertEquals(1, list("REFINV", "Credit* (7)", "").getAsJsonArray("table").size());
		// the filter key takes the entry's STATUS; result key names replace the key names; the title falls back to the mask
		assertEquals(j("{'title':'Invoice','message':'','table':[{'REFINV':'Invoice 5001 (6)'}],'captions':['Name'],'keyNames':['REFINV']}"),
				list("OPENINV", "*", "STATUS:'open'").toString());
		Exception ex = assertThrows(Exception.class, () -> list("NOLIST", "", ""));
		assertTrue(ex.getMessage().startsWith("[ELOIX:2000]Exception=x/dynkwl.findinfo/missing, Cannot find config file"), ex.getMessage());
	}

	@Test
	public void sqlQueryList() throws Exception {
		assertEquals(j("{'title':'My Title','message':'','table':[{'INVNAME':'Invoice 4711'},{'INVNAME':'Invoice 4712'},{'INVNAME':'Invoice 5001'}],"
				+ "'captions':['objshort'],'keyNames':['INVNAME']}"), list("INVNAME", "INV", "").toString());
		assertEquals("[]", list("INVNAME", "none", "").getAsJsonArray("table").toString());
		// sqlString as a function of (ec, sord, key, settings), its {INVSQL} filled from the entry
		assertEquals(j("[{'INVSQL':'4711'},{'INVSQL':'4712'}]"), list("INVSQL", "47", "").getAsJsonArray("table").toString());
		// a NULL cell (objdesc of the repository) is an empty value
		assertEquals(j("[{'INVDESC':''}]"), list("INVDESC", "", "").getAsJsonArray("table").toString());
		// no settings for the mask: no column properties
		Sord sord = new Sord();
		sord.setMaskName("Invoice");
		sord.setObjKeys(new ObjKey[0]);
		DynKwlQuerySql kwl = new DynKwlQuerySql(new DynKwlSqlQuerySettingsJS[0]);
		kwl.open(null, sord, "INVNAME");
		assertEquals(List.of(), kwl.getColumnProperties());
		// sqlString put together from strings
		assertEquals(j("[{'INVCRED':'Credit 6001'}]"), list("INVCRED", "", "").getAsJsonArray("table").toString());
	}

	@Test
	public void sqlQueryScriptObjects() throws Exception {
		// members of the settings object that credits.js defines
		ScriptObjectMirrorStub settings = new ScriptObjectMirrorStub(DynKwlSqlQuerySettingsJS.fromFileArray(
				new File(configDir, "fenvatia/dynkwl.sqlquery/credits.js"))[0].innerValue());
		assertTrue(settings.hasMember("headers"));
		assertFalse(settings.hasMember("criteria"));
		assertFalse(settings.isArray());
		assertTrue(new ScriptObjectMirrorStub(settings.getMember("headers")).isArray());
	}
}
