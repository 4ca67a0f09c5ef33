/*
 * Pushes one transaction to an external REST endpoint served by a local stub. setUp registers the
 * stub's login URL and credentials, writes DataWindow metadata for forms 1 and 2 of pushobj,
 * creates a header and a detail table, and links them to the object through TRANSETUP, OBJ_FORMS
 * and AUTH_APPS_API. extAPICallFUA reads the transaction, formats it by REQ_DATA_FORMAT, posts it
 * to the path given as its last argument and answers with a ROOT/STATUS/RESULT string. All tests
 * share the stub and the database rows, so a test that changes a setting puts it back.
 */
package ibase.apis.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import stubs.ExternalRestApi;

public class APIPushTransDataTest
{
	/**
	 * Started once for the whole class. It keeps the requests it receives so each test can inspect
	 * the latest one.
	 */
	private static ExternalRestApi api;
	/**
	 * Extra parameters joined by ~~: the login user created in setUp and the object whose forms
	 * are pushed.
	 */
	private static final String XTRA_PARAMS = "loginCode=PUSHER~~objName=pushobj";

	@BeforeAll
	public static void setUp() throws Exception
	{
		// Port 0 lets the stub take a free port, which is read back with getPort. The user and
		// password here must match the login parameter stored in the next statement.
		api = new ExternalRestApi(0, "apiuser", "apipass");
		TestData.execute("INSERT INTO ENT_EXT_API_KEY (API_NAME, API_SCOPE, EFF_FROM, API_URL, API_LOGIN_PARAMETER, API_TYPE) VALUES ('EXTAPP', 'G', DATE '2020-01-01', ?, ?, 'A')",
			"http://localhost:" + api.getPort() + "/Login", "{\"UserName\":\"apiuser\",\"Password\":\"apipass\"}");
		// Metadata files go under the JBOSSHOME metadata folder, one per form, with key columns
		// flagged key="Y".
		File metadata = new File(CommonConstants.JBOSSHOME, "metadata");
		metadata.mkdirs();
		Files.writeString(new File(metadata, "pushobj21.xml").toPath(), "<DataWindow table=\"PUSHORD\"><column name=\"tran_id\" type=\"CHAR\" key=\"Y\"/><column name=\"cust_code\" type=\"CHAR\"/></DataWindow>");
		Files.writeString(new File(metadata, "pushobj22.xml").toPath(), "<DataWindow table=\"PUSHDET\"><column name=\"tran_id\" type=\"CHAR\" key=\"Y\"/>"
			+ "<column name=\"line_no\" type=\"NUMBER\" key=\"Y\"/><column name=\"item_code\" type=\"CHAR\"/></DataWindow>");
		TestData.execute("CREATE TABLE PUSHORD (TRAN_ID VARCHAR2(20), CUST_CODE VARCHAR2(20))");
		TestData.execute("CREATE TABLE PUSHDET (TRAN_ID VARCHAR2(20), LINE_NO NUMBER(3), ITEM_CODE VARCHAR2(20))");
		TestData.execute("INSERT INTO PUSHORD VALUES ('P1', 'C9')");
		TestData.execute("INSERT INTO PUSHDET VALUES ('P1', 2, 'I2')");
		TestData.execute("INSERT INTO PUSHDET VALUES ('P1', 1, 'I1')");
		TestData.execute("INSERT INTO TRANSETUP (TRAN_WINDOW, TABLE_NAME, TRAN_ID_COL) VALUES ('w_pushobj', 'PUSHORD', 'TRAN_ID')");
		TestData.execute("INSERT INTO OBJ_FORMS (WIN_NAME, FORM_NO) VALUES ('w_pushobj', 1)");
		TestData.execute("INSERT INTO OBJ_FORMS (WIN_NAME, FORM_NO) VALUES ('w_pushobj', 2)");
		// In these tests REQ_DATA_FORMAT 0 sends JSON and 1 sends XML. A setting whose isExternal
		// is not true is refused.
		TestData.execute("INSERT INTO AUTH_APPS_API (OBJ_NAME, APP_ID, REQ_DATA_FORMAT, SERVICE_SETTING) VALUES ('pushobj', 'EXTAPP', '0', '{\"isExternal\":\"true\"}')");
		TestData.userInfo("PUSHER", "ENT1");
	}

	@AfterAll
	public static void stop()
	{
		api.stop();
	}

	private static JSONObject lastReceived()
	{
		// Throws an index error when the stub has received nothing yet.
		return api.getReceived().get(api.getReceived().size() - 1);
	}

	@Test
	public void pushesTheTransactionAsJsonAndAsXml() throws Exception
	{
		String result = new APIPushTransData().extAPICallFUA("P1", XTRA_PARAMS, "EXTAPP", "Orders");
		// Status 0 wraps the stub's reply, which carries errorCode 000. The JSON body nests form 1
		// as one object and form 2 as an array, with keys in name order and line_no sent as text.
		assertTrue(result.startsWith("<ROOT><STATUS><![CDATA[0]]></STATUS><RESULT><![CDATA[Sucess, result:{") && result.contains("\"errorCode\":\"000\""), result);
		assertEquals("/Orders", lastReceived().getString("path"));
		assertEquals("{\"pushobj\":{\"Detail1\":{\"cust_code\":\"C9\",\"tran_id\":\"P1\"},\"Detail2\":[{\"item_code\":\"I1\",\"line_no\":\"1\",\"tran_id\":\"P1\"},"
			+ "{\"item_code\":\"I2\",\"line_no\":\"2\",\"tran_id\":\"P1\"}]}}", lastReceived().getString("body"));

		// Switches the object to XML for one push and back afterwards, because later tests expect
		// JSON.
		TestData.execute("UPDATE AUTH_APPS_API SET REQ_DATA_FORMAT = '1' WHERE OBJ_NAME = 'pushobj'");
		new APIPushTransData().extAPICallFUA("P1", XTRA_PARAMS, "EXTAPP", "Orders");
		assertEquals("application/xml", lastReceived().getString("contentType"));
		assertTrue(lastReceived().getString("body").startsWith("<pushobj><Detail1><cust_code>C9</cust_code><tran_id>P1</tran_id></Detail1><Detail2>"), lastReceived().getString("body"));
		TestData.execute("UPDATE AUTH_APPS_API SET REQ_DATA_FORMAT = '0' WHERE OBJ_NAME = 'pushobj'");
	}

	@Test
	public void pushesWhenTheSettingsFlagIsAJsonBoolean() throws Exception
	{
		// The setting is restored before the assertions run, so a failing assertion cannot leave
		// the boolean form in place for other tests.
		TestData.execute("UPDATE AUTH_APPS_API SET SERVICE_SETTING = '{\"isExternal\":true}' WHERE OBJ_NAME = 'pushobj' AND APP_ID = 'EXTAPP'");
		int sent = api.getReceived().size();
		String result = new APIPushTransData().extAPICallFUA("P1", XTRA_PARAMS, "EXTAPP", "Orders");
		TestData.execute("UPDATE AUTH_APPS_API SET SERVICE_SETTING = '{\"isExternal\":\"true\"}' WHERE OBJ_NAME = 'pushobj' AND APP_ID = 'EXTAPP'");
		assertTrue(api.getReceived().size() > sent, result);
		assertEquals("/Orders", lastReceived().getString("path"));
	}

	@Test
	public void reportsAPushThatFailsAsAFailure() throws Exception
	{
		TestData.execute("INSERT INTO AUTH_APPS_API (OBJ_NAME, APP_ID, REQ_DATA_FORMAT, SERVICE_SETTING) VALUES ('pushobj', 'BADSETAPP', '0', 'isExternal=true')");
		TestData.execute("INSERT INTO AUTH_APPS_API (OBJ_NAME, APP_ID, REQ_DATA_FORMAT, SERVICE_SETTING) VALUES ('pushobj', 'NOKEYAPP', '0', '{\"isExternal\":\"true\"}')");
		TestData.execute("INSERT INTO AUTH_APPS_API (OBJ_NAME, APP_ID, REQ_DATA_FORMAT, SERVICE_SETTING) VALUES ('pushnometa', 'EXTAPP', '0', '{\"isExternal\":\"true\"}')");
		TestData.execute("INSERT INTO TRANSETUP (TRAN_WINDOW, TABLE_NAME, TRAN_ID_COL) VALUES ('w_pushnometa', 'PUSHORD', 'TRAN_ID')");
		TestData.execute("INSERT INTO OBJ_FORMS (WIN_NAME, FORM_NO) VALUES ('w_pushnometa', 1)");
		int sent = api.getReceived().size();
		// a setting that is not JSON, an application without a login, an object without its form's metadata
		for (String[] push : new String[][] { { XTRA_PARAMS, "BADSETAPP" }, { XTRA_PARAMS, "NOKEYAPP" }, { "loginCode=PUSHER~~objName=pushnometa", "EXTAPP" } })
		{
			String result = new APIPushTransData().extAPICallFUA("P1", push[0], push[1], "Orders");
			// Each case must answer with status 1 and without the success text. The count check
			// after the loop shows that none of them reached the stub.
			assertEquals("1", new E12GenericUtility().getColumnValue("STATUS", new E12GenericUtility().parseString(result)), result);
			assertFalse(result.contains("Sucess"), result);
		}
		assertEquals(sent, api.getReceived().size());
	}

	@Test
	public void refusesAnUnknownFormatAndASettingThatIsNotExternal() throws Exception
	{
		TestData.execute("INSERT INTO AUTH_APPS_API (OBJ_NAME, APP_ID, REQ_DATA_FORMAT, SERVICE_SETTING) VALUES ('pushobj', 'CSVAPP', '2', '{\"isExternal\":\"true\"}')");
		TestData.execute("INSERT INTO AUTH_APPS_API (OBJ_NAME, APP_ID, REQ_DATA_FORMAT, SERVICE_SETTING) VALUES ('pushobj', 'INAPP', '0', '{\"isExternal\":\"false\"}')");
		// Format 2 is neither JSON nor XML and is refused with its own message. An isExternal of
		// false is refused as not configured.
		assertEquals("<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[Invalid Data Format]]></RESULT></ROOT>", new APIPushTransData().extAPICallFUA("P1", XTRA_PARAMS, "CSVAPP", "Orders"));
		assertEquals("<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[External API not configured]]></RESULT></ROOT>", new APIPushTransData().extAPICallFUA("P1", XTRA_PARAMS, "INAPP", "Orders"));
	}

	@Test
	public void getTransXMLStrGivesTheTransactionsXml() throws Exception
	{
		APIPushTransData push = new APIPushTransData();
		// The push runs first on the same instance. The XML then read back holds the header and
		// both detail lines in the same form as the XML body sent earlier.
		push.extAPICallFUA("P1", XTRA_PARAMS, "EXTAPP", "Orders");
		assertEquals("<pushobj><Detail1><cust_code>C9</cust_code><tran_id>P1</tran_id></Detail1><Detail2><item_code>I1</item_code><line_no>1</line_no><tran_id>P1</tran_id></Detail2>"
			+ "<Detail2><item_code>I2</item_code><line_no>2</line_no><tran_id>P1</tran_id></Detail2></pushobj>", push.getTransXMLStr("P1", "pushobj", TestData.userInfo("PUSHER", "ENT1")));
	}
}
