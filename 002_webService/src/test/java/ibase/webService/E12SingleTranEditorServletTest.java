/*
 * Drives the single-transaction editor servlet over HTTP against object "sorder" and checks both
 * the replies and the rows left in the database. The setup runs once and is shared by every test:
 * it writes the header and detail column metadata, creates both tables, registers a transaction
 * setup and two system events bound to OrderEventComponent, and logs one client in. Form fields
 * are named Detail<form>.<row>.<column>. The helpers post such forms and read single values back
 * through CommonDBAccessEJB. The tests cover add, edit and refused saves, item change in XML and
 * JSON, a dummy item change on an opened editor, a failing post, and a workflow save.
 */
package ibase.webService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.CommonConstants;

public class E12SingleTranEditorServletTest
{
	/**
	 * Logged in as EDITOR by setUpObject; every post goes through it except the failure test and
	 * the token login.
	 */
	private static HttpClient client;

	@BeforeAll
	public static void setUpObject() throws Exception
	{
		// Metadata lives in the metadata folder under JBOSSHOME, and the file names begin with the
		// object name; the workflow test copies the 21 file for object "sorderwf".
		File metadata = new File(CommonConstants.JBOSSHOME, "metadata");
		metadata.mkdirs();
		// Header form (Detail1): tran_id is key and mandatory, and cust_code is mandatory.
		Files.writeString(new File(metadata, "sorder21.xml").toPath(), "<DataWindow table=\"SORDER\"><column name=\"tran_id\" type=\"CHAR\" key=\"Y\" mandatory=\"Y\"/>"
			+ "<column name=\"cust_code\" type=\"CHAR\" mandatory=\"Y\"/></DataWindow>");
		// Detail form (Detail2) is keyed on tran_id plus line_no; item_code being mandatory is
		// what refuses the save that leaves it empty.
		Files.writeString(new File(metadata, "sorder22.xml").toPath(), "<DataWindow table=\"SORDDET\"><column name=\"tran_id\" type=\"CHAR\" key=\"Y\"/>"
			+ "<column name=\"line_no\" type=\"NUMBER\" key=\"Y\"/><column name=\"item_code\" type=\"CHAR\" mandatory=\"Y\"/><column name=\"quantity\" type=\"NUMBER\"/></DataWindow>");
		// IF NOT EXISTS lets the setup run again against a database that already holds the tables.
		TestData.execute("CREATE TABLE IF NOT EXISTS SORDER (TRAN_ID VARCHAR2(20) PRIMARY KEY, CUST_CODE VARCHAR2(20))");
		TestData.execute("CREATE TABLE IF NOT EXISTS SORDDET (TRAN_ID VARCHAR2(20), LINE_NO NUMBER(3), ITEM_CODE VARCHAR2(20), QUANTITY NUMBER(10))");
		// MERGE keyed on TRAN_WINDOW replaces any earlier row; the key string SO#### is why a
		// generated tran_id must match SO followed by four digits.
		TestData.execute("MERGE INTO TRANSETUP (TRAN_WINDOW, TABLE_NAME, TRAN_ID_COL, REF_SER, KEY_STRING, WORKFLOW_OPT) KEY (TRAN_WINDOW) VALUES ('w_sorder', 'SORDER', 'TRAN_ID', 'S-ORD', 'SO####', 0)");
		// Events resolve in two steps: object plus event code gives a JB component and a service
		// code, and the service code gives the method to call.
		TestData.execute("INSERT INTO SYSTEM_EVENTS (OBJ_NAME, EVENT_CODE, COMP_TYPE, COMP_NAME, SERVICE_CODE) VALUES ('sorder', 'itm_chg', 'JB', 'ibase.webService.OrderEventComponent', 'ORD_ITMCHG')");
		TestData.execute("INSERT INTO SYSTEM_EVENTS (OBJ_NAME, EVENT_CODE, COMP_TYPE, COMP_NAME, SERVICE_CODE) VALUES ('sorder', 'pre_validate', 'JB', 'ibase.webService.OrderEventComponent', 'ORD_PREVAL')");
		TestData.execute("INSERT INTO SYSTEM_EVENT_SERVICES (SERVICE_CODE, METHOD_NAME) VALUES ('ORD_ITMCHG', 'itemChanged')");
		TestData.execute("INSERT INTO SYSTEM_EVENT_SERVICES (SERVICE_CODE, METHOD_NAME) VALUES ('ORD_PREVAL', 'preValidate')");
		// Supplies the text that the refused save must report.
		TestData.execute("MERGE INTO MESSAGES (MSG_NO, MSG_STR, MSG_DESCR, MSG_TYPE) KEY (MSG_NO) VALUES ('VTMANDFLD', 'Mandatory value missing', 'Enter a value', 'E')");
		// The login code EDITOR is what the component echoes as user and what USER_EVENT_LOG is
		// filtered on.
		client = WebAppTestServer.login("EDITOR", "pw");
	}

	/**
	 * Builds an order with one header row and two detail rows, all carrying the same updateFlag
	 * ("A" adds, "E" edits); item2 is row 2's item_code. Map.of takes at most ten pairs, so the
	 * two detail update flags are added after copying into a HashMap.
	 */
	private static Map<String, String> order(String updateFlag, String tranId, String custCode, String item2)
	{
		Map<String, String> form = new HashMap<String, String>(Map.of("OBJ_NAME", "sorder", "updateFlag", updateFlag, "Detail1.1.tran_id", tranId, "Detail1.1.cust_code", custCode,
			"Detail2.1.line_no", "1", "Detail2.1.item_code", "I1", "Detail2.1.quantity", "2", "Detail2.2.line_no", "2", "Detail2.2.item_code", item2, "Detail2.2.quantity", "5"));
		form.put("Detail2.1.updateFlag", updateFlag);
		form.put("Detail2.2.updateFlag", updateFlag);
		return form;
	}

	/**
	 * Answers the reply body whatever the HTTP status, so refusals can be checked as text.
	 */
	private static String save(Map<String, String> form) throws Exception
	{
		return WebAppTestServer.post(client, "/E12SingleTranEditorServlet", form).body();
	}

	/**
	 * Takes the column first, unlike getDBColumnValue; the column may be an expression such as
	 * COUNT(*) and the where text includes the WHERE keyword.
	 */
	private static String value(String column, String table, String where) throws Exception
	{
		return new CommonDBAccessEJB().getDBColumnValue(table, column, where);
	}

	@Test
	public void savesANewTransactionThenEditsItAndRefusesAMissingValue() throws Exception
	{
		// An empty tran_id on an add makes the servlet generate one from the key string.
		String saved = save(order("A", "", "C1", "I2"));
		String tranId = new JSONObject(org.json.XML.toJSONObject(saved).toString()).getJSONObject("Root").getJSONObject("Detail1").getString("tran_id");
		assertTrue(tranId.matches("SO\\d{4}"), saved);
		// The saved detail row comes back with the generated tran_id copied in from the header,
		// its columns in exactly this order.
		assertTrue(saved.contains("<Detail2 domID=\"2\">\n<item_code><![CDATA[I2]]></item_code><line_no><![CDATA[2]]></line_no><quantity><![CDATA[5]]></quantity><tran_id><![CDATA[" + tranId + "]]></tran_id></Detail2>"), saved);
		assertEquals("C1", value("CUST_CODE", "SORDER", "WHERE TRAN_ID = '" + tranId + "'"));
		assertEquals("5", value("QUANTITY", "SORDDET", "WHERE TRAN_ID = '" + tranId + "' AND LINE_NO = 2"));

		save(order("E", tranId, "C2", "I9"));
		assertEquals("C2", value("CUST_CODE", "SORDER", "WHERE TRAN_ID = '" + tranId + "'"));
		assertEquals("I9", value("ITEM_CODE", "SORDDET", "WHERE TRAN_ID = '" + tranId + "' AND LINE_NO = 2"));

		// Leaving row 2's item_code empty must name that row and column, and no SORDER row for C3
		// may be written.
		String refused = save(order("A", "", "C3", ""));
		assertTrue(refused.contains("<Detail2 domID=\"2\">") && refused.contains("column_name=\"item_code\"") && refused.contains("<message><![CDATA[Mandatory value missing]]></message>"), refused);
		assertEquals("0", value("COUNT(*)", "SORDER", "WHERE CUST_CODE = 'C3'"));
	}

	@Test
	public void itemChangeAnswersTheComponentsDetailXmlOrJsonAndLogsTheEvent() throws Exception
	{
		// FOCUSED_COL points at row 1's quantity; itemChanged reads quantity 3 from the detail DOM
		// and answers rate 3 × 10 = 30.
		Map<String, String> form = new HashMap<String, String>(Map.of("OBJ_NAME", "sorder", "ACTION", "itm_chg", "EDITOR_ID", "ED1", "FOCUSED_COL", "Detail2.1.quantity",
			"Detail2.1.item_code", "I1", "Detail2.1.quantity", "3"));
		String answer = save(form);
		assertTrue(answer.contains("<Detail2 domID=\"1\">\n<rate>30</rate><user>EDITOR</user></Detail2>"), answer);
		// The same request with OUTPUT=JSON answers the same data as JSON.
		form.put("OUTPUT", "JSON");
		assertEquals(30, new JSONObject(save(form)).getJSONObject("Root").getJSONObject("Detail2").getInt("rate"));
		// Both calls log under editor ED1; MAX collapses them to one value.
		assertEquals("Success", value("MAX(STATUS)", "USER_EVENT_LOG", "WHERE USER_ID = 'EDITOR' AND EVENT_CODE = 'itm_chg' AND EDITOR_ID = 'ED1'"));
	}

	@Test
	public void dummyItemChangeOnAnOpenedEditorRunsPreValidate() throws Exception
	{
		// The body of the open-editor reply is the editor id used below.
		String editorId = WebAppTestServer.post(client, "/OpenEditorServlet", Map.of("OBJ_NAME", "sorder")).body();
		// The answer is preValidate's, returned unchanged; checked is true only if the xtraParams
		// the servlet passes contain "action=edit".
		String answer = save(Map.of("OBJ_NAME", "sorder", "Dummy_Action", "dummy_itemchnage", "EDITOR_ID", editorId, "FOCUSED_COL", "Detail2.1.item_code",
			"Detail2.1.item_code", "I1", "Detail2.1.quantity", "3"));
		assertEquals("<Root><Detail2 domID=\"1\"><checked>true</checked></Detail2></Root>", answer);
		// LISTAGG gives "Success" for exactly one logged row; a second row would give
		// "Success,Success".
		assertEquals("Success", value("LISTAGG(STATUS, ',')", "USER_EVENT_LOG", "WHERE EDITOR_ID = '" + editorId + "'"));
		// Even with ACTION itm_chg the dummy action still answers preValidate's result, not a
		// rate.
		answer = save(Map.of("OBJ_NAME", "sorder", "Dummy_Action", "dummy_itemchnage", "ACTION", "itm_chg", "EDITOR_ID", editorId, "FOCUSED_COL", "Detail2.1.quantity",
			"Detail2.1.item_code", "I1", "Detail2.1.quantity", "3"));
		assertEquals("<Root><Detail2 domID=\"1\"><checked>true</checked></Detail2></Root>", answer);
	}

	@Test
	public void aFailureIsAnsweredAsAnError() throws Exception
	{
		// A new client, not the logged-in one, posts a bare add; the reply must be an error block.
		String answer = WebAppTestServer.post(WebAppTestServer.newClient(), "/E12SingleTranEditorServlet", Map.of("OBJ_NAME", "sorder", "updateFlag", "A")).body();
		assertTrue(answer.contains("<Errors><error type=\"E\">"), answer);
	}

	@Test
	public void aSaveWithWorkflowListsItsTaskInUserTasksService() throws Exception
	{
		// WORKFLOW_OPT 1 and its own reference series S-OWF, so the task query below finds only
		// this save.
		TestData.execute("MERGE INTO TRANSETUP (TRAN_WINDOW, TABLE_NAME, TRAN_ID_COL, REF_SER, KEY_STRING, WORKFLOW_OPT) KEY (TRAN_WINDOW) VALUES ('w_sorderwf', 'SORDER', 'TRAN_ID', 'S-OWF', 'WF####', 1)");
		File metadata = new File(CommonConstants.JBOSSHOME, "metadata");
		// Gives object "sorderwf" the same header form; REPLACE_EXISTING lets the test run again.
		Files.copy(new File(metadata, "sorder21.xml").toPath(), new File(metadata, "sorderwf21.xml").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		String saved = save(Map.of("OBJ_NAME", "sorderwf", "updateFlag", "A", "EDITOR_ID", "ED2", "Detail1.1.cust_code", "C5"));
		String tranId = org.json.XML.toJSONObject(saved).getJSONObject("Root").getJSONObject("Detail1").getString("tran_id");

		// Security is disabled for this app so the login returns a JWT.
		TestData.execute("MERGE INTO EXT_AUTH_APPLICATION (APP_ID, SHARED_KEY, ACTIVE, ENABLE_SECURITY) KEY (APP_ID) VALUES ('WFAPP', 'k', 'T', 'F')");
		String token = new JSONObject(WebAppTestServer.post(WebAppTestServer.newClient(), "/webService/ExtAuthAppService/Login",
			Map.of("USER", "EDITOR", "PASSWORD", "pw", "IS_PWD_ENCRYPT", "false", "APP_ID", "WFAPP")).body()).getString("jwtToken");
		// The JWT travels in the TOKEN_ID header; the task is looked up by reference series and
		// the generated tran_id.
		String tasks = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(WebAppTestServer.baseUrl() + "/webService/UserTasksService/getUserTasks?REF_SER=S-OWF&REF_ID=" + tranId))
			.header("TOKEN_ID", token).build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body();
		assertEquals("EDITOR", new JSONObject(tasks).getJSONArray("results").getJSONObject(0).getString("USER_ID"), tasks);
	}
}
