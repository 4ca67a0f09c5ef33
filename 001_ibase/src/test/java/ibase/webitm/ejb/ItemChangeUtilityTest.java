/*
 * Checks ItemChangeUtility against a purchase-order object that the one-time setup builds
 * completely: two form metadata XML files, rows that link a document type to the object,
 * item-change fields for each form, a default-data event, and dictionary phrases that map
 * extracted labels to column names. executeStateless takes a document keyed by labels, and the
 * tests assert the result keyed by columns, for the header and for each detail line.
 * getBlankDomForAdd is checked against the detail form's metadata. All tests share the rows, files
 * and user info created once in setUpObject.
 */
package ibase.webitm.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

public class ItemChangeUtilityTest
{
	/**
	 * Built last in setup for user BUYER of enterprise ENT1, and passed to every call under test.
	 */
	private static UserInfoBean userInfo;

	@BeforeAll
	public static void setUpObject() throws Exception
	{
		// The files go under JBOSSHOME/metadata; mkdirs creates the directory on a fresh home so
		// the writes below do not fail.
		File metadata = new File(CommonConstants.JBOSSHOME, "metadata");
		metadata.mkdirs();
		// Header form metadata: the PORDER columns, with tran_id marked as key.
		Files.writeString(new File(metadata, "porder21.xml").toPath(), "<DataWindow table=\"PORDER\"><column name=\"tran_id\" type=\"CHAR\" key=\"Y\"/>"
			+ "<column name=\"supp_code\" type=\"CHAR\"/><column name=\"supp_name\" type=\"CHAR\"/><column name=\"order_date\" type=\"DATE\"/>"
			+ "<column name=\"site_code\" type=\"CHAR\"/><column name=\"remarks\" type=\"CHAR\"/><column name=\"price_list\" type=\"CHAR\"/></DataWindow>");
		// Detail form metadata: the PORDDET columns, with line_no as key; the blank-DOM test
		// expects exactly these columns as empty elements.
		Files.writeString(new File(metadata, "porder22.xml").toPath(), "<DataWindow table=\"PORDDET\"><column name=\"line_no\" type=\"NUMBER\" key=\"Y\"/>"
			+ "<column name=\"item_code\" type=\"CHAR\"/><column name=\"quantity\" type=\"NUMBER\"/><column name=\"rate\" type=\"NUMBER\"/><column name=\"unit\" type=\"CHAR\"/></DataWindow>");
		// Links the document type 'PO_DOC', which each test passes to executeStateless, to object
		// porder.
		TestData.execute("INSERT INTO DOC_TYPE (DOC_TYPE, OBJ_NAME__IMP) VALUES ('PO_DOC', 'porder')");
		// Two form rows give the window a header form 1 and a detail form 2.
		TestData.execute("INSERT INTO OBJ_FORMS (WIN_NAME, FORM_NO) VALUES ('w_porder', 1)");
		TestData.execute("INSERT INTO OBJ_FORMS (WIN_NAME, FORM_NO) VALUES ('w_porder', 2)");
		// Marks supp_code on form 1 and item_code on form 2 as mandatory item-change fields; the
		// tests expect supp_name on the header and rate and unit on each line to be filled from
		// them.
		TestData.execute("INSERT INTO OBJ_ITEMCHANGE (OBJ_NAME, FORM_NO, FIELD_NAME, MANDATORY) VALUES ('porder', 1, 'supp_code', 'Y')");
		TestData.execute("INSERT INTO OBJ_ITEMCHANGE (OBJ_NAME, FORM_NO, FIELD_NAME, MANDATORY) VALUES ('porder', 2, 'item_code', 'Y')");
		// Binds the default_data_wiz event of porder to method defaultData of the named component
		// through service code PO_DEFAULT.
		TestData.execute("INSERT INTO SYSTEM_EVENTS (OBJ_NAME, EVENT_CODE, COMP_TYPE, COMP_NAME, SERVICE_CODE) VALUES ('porder', 'default_data_wiz', 'JB', 'ibase.webitm.ejb.DefaultDataComponent', 'PO_DEFAULT')");
		TestData.execute("INSERT INTO SYSTEM_EVENT_SERVICES (SERVICE_CODE, METHOD_NAME) VALUES ('PO_DEFAULT', 'defaultData')");
		// The phrase 'Vendor' maps to SUPP_CODE in upper case, yet the first test reads the key
		// supp_code, so the mapped name reaches the result in lower case.
		TestData.execute("INSERT INTO BIS_DICTIONARY (PHRASE, RES_VALUE) VALUES ('Vendor', 'SUPP_CODE')");
		TestData.execute("INSERT INTO BIS_DICTIONARY (PHRASE, RES_VALUE) VALUES ('Item', 'item_code')");
		userInfo = TestData.userInfo("BUYER", "ENT1");
	}

	@Test
	public void fillsTheExtractedDocumentThroughItsItemChanges() throws Exception
	{
		// Vendor and Item are labels translated through the dictionary; remarks and quantity are
		// already column names and pass through unchanged.
		JSONObject extracted = new JSONObject().put("Vendor", "S1").put("remarks", "urgent")
			.put("lines", new JSONArray().put(new JSONObject().put("Item", "I1").put("quantity", "2")).put(new JSONObject().put("Item", "I2").put("quantity", "5")));
		JSONObject filled = new ItemChangeUtility().executeStateless(extracted, userInfo, "PO_DOC");
		assertEquals("S1", filled.getString("supp_code"));
		assertEquals("Acme", filled.getString("supp_name"));
		// Neither order_date nor site_code is in the input, so these values must come from the
		// filling steps.
		assertEquals("05-03-2024", filled.getString("order_date"));
		assertEquals("BUYER-SITE", filled.getString("site_code"));
		assertEquals("urgent", filled.getString("remarks"));
		JSONArray lines = filled.getJSONArray("lines");
		assertEquals(2, lines.length());
		// Comparing the whole string pins the exact key set of the line: item_code and quantity
		// are kept, rate and unit are added, and nothing else, not even line_no, appears.
		assertEquals("{\"rate\":\"12.5\",\"item_code\":\"I1\",\"unit\":\"NOS\",\"quantity\":\"2\"}", lines.getJSONObject(0).toString());
		// The second line gets its own rate, so the item change runs once per line and not once
		// per document.
		assertEquals("7", lines.getJSONObject(1).getString("rate"));
	}

	@Test
	public void linesSeeAHeaderFieldThatRunsNoItemChange() throws Exception
	{
		// price_list is a header column with no item-change row. The same item I1 gives rate 11
		// here against 12.5 in the first test, which shows the line's item change reads the header
		// value.
		JSONObject extracted = new JSONObject().put("price_list", "PL2").put("lines", new JSONArray().put(new JSONObject().put("Item", "I1")));
		JSONObject filled = new ItemChangeUtility().executeStateless(extracted, userInfo, "PO_DOC");
		assertEquals("11", filled.getJSONArray("lines").getJSONObject(0).getString("rate"));
	}

	@Test
	public void getBlankDomForAddGivesTheFormsBlankXml() throws Exception
	{
		// Asks for a blank DOM of form "2" of porder, with empty strings for the last two
		// arguments.
		String blank = new ItemChangeUtility().getBlankDomForAdd("porder", "2", "2", userInfo, "", "");
		// Expects Detail2 inside Header0 with domID 1, objContext 2, pkNames taken from the key
		// column line_no, updateFlag A, and the form's columns in alphabetical order; the message
		// argument prints the whole XML when the check fails.
		assertTrue(blank.contains("<Header0><description>Header0 members</description><Detail2 domID=\"1\" id=\"\" objContext=\"2\" objName=\"porder\">"
			+ "<attribute pkNames=\"line_no\" updateFlag=\"A\"/><item_code/><line_no/><quantity/><rate/><unit/></Detail2></Header0>"), blank);
	}
}
