/*
 * Tests the bulk re-extraction that finds a user's uploaded documents within a date range and runs
 * each through the processing method chain named in its overview. For each document it stores the
 * extracted data, a status and a process trail. setUp starts a stub for the Python extraction
 * services and two NLU engine stubs on free ports, points the configuration and system properties
 * at them, and inserts items, a customer and external API keys. addDocument stores a document row,
 * its user link and its text file; process runs the extraction for a detail of user and dates;
 * extracted reads back the stored result. The tests share these tables, so each uses its own
 * document ids and user code.
 */
package ibase.webitm.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.ai.entityid.RasaAIEngine;
import ibase.ai.entityid.WitAIEngine;
import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;
import stubs.NluEngine;
import stubs.PythonAIServices;

public class BulkDocExtractionTest
{
	/**
	 * The first line is the document's heading and the rest is a CSV table whose description and
	 * attribute columns match item BV1 exactly.
	 */
	private static final String ORDER = "Purchase order 17\nextract_descr,quantity,extract_phy_attrib_1,extract_phy_attrib_2\nBrass valve half inch,4,BBRASS,HALF\n";
	private static PythonAIServices python;
	private static NluEngine wit, rasa;
	private static CommonDBAccessEJB db = new CommonDBAccessEJB();

	@BeforeAll
	public static void setUp() throws Exception
	{
		python = new PythonAIServices(0, null);
		// The stub's index holds only BV2, so a lookup served by it answers BV2 while exact
		// matches against the ITEM table answer BV1.
		python.getIndex().put("BV2", "BRONZE VALVE HEAVY");
		// The DATA_EXTRACTOR entry's PORT is stored with its leading colon.
		CommonConstants.EXTRACTION_PYTHON_SERVICES.get("DATA_EXTRACTOR").put("PORT", ":" + python.getPort());
		wit = new NluEngine(0);
		rasa = new NluEngine(0);
		System.setProperty("WIT_API", "http://localhost:" + wit.getPort());
		System.setProperty("RASA_API", "http://localhost:" + rasa.getPort());
		String item = "INSERT INTO ITEM (ITEM_CODE, DESCR, PHY_ATTRIB_1, PHY_ATTRIB_2, UNIT, ACTIVE) VALUES (?, ?, ?, ?, 'NOS', 'Y')";
		TestData.execute(item, "BV1", "BRASS VALVE HALF INCH", "BBRASS", "HALF");
		TestData.execute(item, "BV2", "BRONZE VALVE HEAVY", "BBRONZE", "FULL");
		TestData.execute("INSERT INTO CUSTOMER (CUST_CODE, CUST_NAME, ORDER_TYPE) VALUES ('BC1', 'Brass Co', 'EXP')");
		TestData.execute("INSERT INTO ENT_EXT_API_KEY (API_NAME, API_URL) VALUES ('VectorLookup', 'proteusservices/VectorLookup/getVectorLookup')");
		// The VectorLookup row gives the API path and has no enterprise. The keyed rows belong to
		// ENTBK for the OCR-AI-VIL-UC and OCR-AI-AIL-UC methods.
		TestData.execute("INSERT INTO ENT_EXT_API_KEY (ENTERPRISE, API_NAME, API_KEY, API_SCOPE) VALUES ('ENTBK', 'OCR-AI-VIL-UC', 'pc-key', 'S'), ('ENTBK', 'OCR-AI-AIL-UC', 'pc-key', 'S')");
	}

	@AfterAll
	public static void stop()
	{
		python.stop();
		wit.stop();
		rasa.stop();
	}

	/**
	 * Every document is of type BINV for enterprise ENTBK and has the same creation time, which
	 * each date range in these tests is built around.
	 */
	private static UserInfoBean addDocument(String userCode, String docId, String procMtd, String entCode, String text) throws Exception
	{
		UserInfoBean userInfo = TestData.userInfo(userCode, "ENTBK");
		JSONObject overview = new JSONObject().put("doc_type", "BINV").put("ent_type", "C").put("ent_code", entCode).put("file_type", "txt")
			.put("proc_mtd", procMtd).put("ai_proc_templ", "Read the order").put("ai_proc_variables", "{}");
		TestData.execute("INSERT INTO DOC_CONTENTS (DOC_ID, DOC_NAME, DOC_TYPE, OVERVIEW_DATA) VALUES (?, 'order.txt', 'BINV', ?)", docId, overview.toString());
		TestData.execute("INSERT INTO USER_DOC_CONTENTS (DOC_ID, USER_ID, CREA_DATE) VALUES (?, ?, TIMESTAMP '2026-03-05 10:00:00')", docId, userCode);
		// The text is written where DocumentHandlerWrapperEJB says the document lives, after any
		// missing parent folders are created.
		Path file = Paths.get(new DocumentHandlerWrapperEJB().getDocumentFile(docId, userInfo.getTransDB()));
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes());
		return userInfo;
	}

	private static String process(UserInfoBean userInfo, String detail) throws Exception
	{
		BulkDocExtraction bulk = new BulkDocExtraction();
		bulk.setUserInfo(userInfo);
		// The header is empty, and the detail's from and to dates are in day-month-year form.
		return bulk.process("<Root><Header0/></Root>", "<Root><Detail1>" + detail + "</Detail1></Root>", "w_bulk_doc_extraction", "");
	}

	private static JSONObject extracted(String docId) throws Exception
	{
		return new JSONObject(db.getDBColumnValue("DOC_CONTENTS", "EXTRACTED_DATA", "WHERE DOC_ID = '" + docId + "'"));
	}

	@Test
	public void reExtractsEachDocumentThroughItsMethodChain() throws Exception
	{
		UserInfoBean userInfo = addDocument("BULKUSER", "BD1", "OCR-AI-IL-UC", "BC1", ORDER);
		addDocument("BULKUSER", "BD2", "OCR-AI-VIL-UC", "BC1", ORDER);
		addDocument("BULKUSER", "BD3", "OCR-AI-ADW-IL", "BC1", ORDER);
		addDocument("BULKUSER", "BD4", "OCR-AI-ADR-IL", "BC1", ORDER);
		addDocument("BULKUSER", "BD5", "OCR-AI-AIL-UC", "BC1", ORDER);
		// Both engines are trained for the user before the run; BD1 to BD5 each use a different
		// method chain.
		new WitAIEngine().trainEngin("", userInfo);
		new RasaAIEngine().trainEngin("", userInfo);

		String result = process(userInfo, "<user_id>BULKUSER</user_id><from_date>01-03-2026</from_date><to_date>31-03-2026</to_date>");
		assertTrue(result.contains("REFSUC"), result);
		for (String docId : new String[] { "BD1", "BD2", "BD3", "BD4", "BD5" })
		{
			assertEquals("C", db.getDBColumnValue("DOC_CONTENTS", "PROC_STATUS", "WHERE DOC_ID = '" + docId + "'"), docId);
		}
		JSONObject line = extracted("BD1").getJSONArray("lines").getJSONObject(0);
		assertEquals("BV1", line.getString("item_code"));
		assertEquals("BRASS VALVE HALF INCH", line.getString("descr"));
		assertEquals("BC1", extracted("BD1").getString("ent_code"));
		// The run writes the customer's ORDER_TYPE into the stored overview.
		assertEquals("EXP", new JSONObject(db.getDBColumnValue("DOC_CONTENTS", "OVERVIEW_DATA", "WHERE DOC_ID = 'BD1'")).getString("order_type"));
		// The OCR step's trail response is the file's text without its trailing newline.
		assertEquals(ORDER.trim(), db.getDBColumnValue("DOC_PROCESS_TRAIL", "RESPONSE_DATA", "WHERE DOC_ID = 'BD1' AND PROCESS_ID = 'OCR'"));
		assertTrue(db.getDBColumnValue("DOC_PROCESS_TRAIL", "RESPONSE_DATA", "WHERE DOC_ID = 'BD1' AND PROCESS_ID = 'UC'").contains("BV1"));
		assertEquals("BV2", extracted("BD2").getJSONArray("lines").getJSONObject(0).getString("vector_item_code"));
		// The key sent with the vector lookup is masked in the stored request parameters.
		assertTrue(db.getDBColumnValue("DOC_PROCESS_TRAIL", "REQUEST_PARAM", "WHERE DOC_ID = 'BD2' AND PROCESS_ID = 'VIL'").contains("\"pineCone_apiKey\":\"****\""));
		assertEquals("BV2", extracted("BD5").getJSONArray("lines").getJSONObject(0).getString("item_code"));
		// For the ADW and ADR chains the item codes are also stored under itemCodeList, keyed by
		// line index as a string.
		assertEquals("BV1", extracted("BD3").getJSONObject("itemCodeList").getString("0"));
		assertEquals("BV1", extracted("BD4").getJSONObject("itemCodeList").getString("0"));
		assertEquals("BV1", extracted("BD4").getJSONArray("lines").getJSONObject(0).getString("item_code"));

		// The stub's request count marks where the second run's requests begin.
		int received = python.getReceived().size();
		// A narrower range that still covers the creation time processes the same documents again.
		assertTrue(process(userInfo, "<user_id>BULKUSER</user_id><from_date>05-03-2026</from_date><to_date>06-03-2026</to_date>").contains("REFSUC"));
		// The first request of the second run goes to the layout text service and carries the OCR
		// text.
		JSONObject layoutRequest = python.getReceived().get(received);
		assertTrue(layoutRequest.getString("path").endsWith("getlayouttextaidata"));
		assertEquals(ORDER.trim(), layoutRequest.getString("OCR_DATA"));
		assertEquals("BV1", extracted("BD1").getJSONArray("lines").getJSONObject(0).getString("item_code"));
	}

	@Test
	public void aDocumentWithoutMethodChainOrVariablesTakesTheDocumentTypeDefaults() throws Exception
	{
		// The BINV document type supplies OCR-AI-IL and its template when a document names no
		// method.
		TestData.execute("INSERT INTO DOC_TYPE (DOC_TYPE, DEF_PROC_MTD, AI_PROC_TEMPL, AI_PROC_VARIABLES) VALUES ('BINV', 'OCR-AI-IL', 'Read the order', '{}')");
		UserInfoBean userInfo = addDocument("BULKDEF", "BF1", "", "BC1", ORDER);
		// Emptying ai_proc_variables as well leaves both the method and the variables to the
		// document type.
		JSONObject overview = new JSONObject(db.getDBColumnValue("DOC_CONTENTS", "OVERVIEW_DATA", "WHERE DOC_ID = 'BF1'")).put("ai_proc_variables", "");
		TestData.execute("UPDATE DOC_CONTENTS SET OVERVIEW_DATA = ? WHERE DOC_ID = 'BF1'", overview.toString());

		assertTrue(process(userInfo, "<user_id>BULKDEF</user_id><from_date>01-03-2026</from_date><to_date>31-03-2026</to_date>").contains("REFSUC"));
		assertEquals("C", db.getDBColumnValue("DOC_CONTENTS", "PROC_STATUS", "WHERE DOC_ID = 'BF1'"));
		assertEquals("BV1", extracted("BF1").getJSONArray("lines").getJSONObject(0).getString("item_code"));
	}

	@Test
	public void refusesMissingInputsAndReportsWhatCouldNotBeRead() throws Exception
	{
		UserInfoBean userInfo = addDocument("BULKERR", "BE1", "OCR-AI-IL", "NOSUCH", ORDER);
		addDocument("BULKERR", "BE2", "OCR-AI-IL", "BC1", "a scanned page with no table");
		// An empty user id, a missing from date and a missing to date each give their own error
		// code. A range holding no documents gives REFAIL.
		assertTrue(process(userInfo, "<user_id/><from_date>01-03-2026</from_date><to_date>31-03-2026</to_date>").contains("NULENTC"));
		assertTrue(process(userInfo, "<user_id>BULKERR</user_id><to_date>31-03-2026</to_date>").contains("NULFRDT"));
		assertTrue(process(userInfo, "<user_id>BULKERR</user_id><from_date>01-03-2026</from_date>").contains("NULTODT"));
		assertTrue(process(userInfo, "<user_id>BULKERR</user_id><from_date>01-04-2026</from_date><to_date>30-04-2026</to_date>").contains("REFAIL"));

		assertTrue(process(userInfo, "<user_id>BULKERR</user_id><from_date>01-03-2026</from_date><to_date>31-03-2026</to_date>").contains("REFSUC"));
		assertEquals("I", db.getDBColumnValue("DOC_CONTENTS", "PROC_STATUS", "WHERE DOC_ID = 'BE1'"));
		assertTrue(db.getDBColumnValue("DOC_CONTENTS", "EXTRACTED_DATA", "WHERE DOC_ID = 'BE1'").contains("INVENTCODE"));
		assertEquals("E", db.getDBColumnValue("DOC_CONTENTS", "PROC_STATUS", "WHERE DOC_ID = 'BE2'"));
		assertTrue(db.getDBColumnValue("DOC_CONTENTS", "EXTRACTED_DATA", "WHERE DOC_ID = 'BE2'").contains("INVEXTRACT"));
	}
}
