/*
 * Tests the planner servlets through the embedded web app, logged in as PLANNER, whose EMP_CODE
 * E100 ties the user to the SPRS_CODE rows. The validate servlet is checked against the single
 * allowed date stored in SPRS_PLAN_ALLOW. The process servlet is expected to save a monthly plan,
 * key it from TRANSETUP and open an approval task that UserTasksService lists. Every call shares
 * the one cookie-keeping client made in setUp, so each request runs in PLANNER's session.
 */
package ibase.webService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.CommonConstants;

public class PlannerServletsTest
{
	/**
	 * Logged in once in setUp; both tests depend on it carrying PLANNER's session cookie.
	 */
	private static HttpClient client;

	@BeforeAll
	public static void setUp() throws Exception
	{
		WebAppTestServer.addUser("PLANNER", "pw");
		// The row must exist before this UPDATE, hence addUser first; login repeats addUser, but
		// its MERGE keyed on CODE adds no second row.
		TestData.execute("UPDATE USERS SET EMP_CODE = 'E100' WHERE CODE = 'PLANNER'");
		client = WebAppTestServer.login("PLANNER", "pw");
		// 10/03/2024 is the only allowed date, so the day before it and 01/03/2024 are the refused
		// cases below.
		TestData.execute("INSERT INTO SPRS_PLAN_ALLOW (SPRS_CODE, ALLOW_DATE) VALUES ('E100', DATE '2024-03-10')");
	}

	private static String validate(Map<String, String> form) throws Exception
	{
		return WebAppTestServer.post(client, "/PlannerValidateServlet", form).body();
	}

	@Test
	public void validatesAPlanDateAgainstTheAllowedDate() throws Exception
	{
		// Dates go as dd/MM/yyyy: 10/03/2024 equals the allowed date and gives the TRUE@ prefix,
		// 09/03/2024 gives the HO-approval message, and a form without EVENT_DATE gives
		// "FALSE@Error".
		assertTrue(validate(Map.of("EVENT_DATE", "10/03/2024")).startsWith("TRUE@"));
		assertEquals("FALSE@You are not allowed to add / modify plan except from current date, please get HO approval to do so", validate(Map.of("EVENT_DATE", "09/03/2024")));
		assertEquals("FALSE@Error", validate(Map.of()));
	}

	@Test
	public void savesAPlanAndStartsItsApproval() throws Exception
	{
		File metadata = new File(CommonConstants.JBOSSHOME, "metadata");
		metadata.mkdirs();
		// The descriptor marks sprs_code mandatory although the form below sends none, so the
		// assert on the saved row expects E100 to come from the user's employee code.
		Files.writeString(new File(metadata, "sprs_plan21.xml").toPath(), "<DataWindow table=\"SPRS_PLAN\"><column name=\"tran_id\" type=\"CHAR\" key=\"Y\"/>"
			+ "<column name=\"sprs_code\" type=\"CHAR\" mandatory=\"Y\"/><column name=\"plan_period\" type=\"CHAR\"/><column name=\"plan_freq\" type=\"CHAR\"/></DataWindow>");
		TestData.execute("CREATE TABLE SPRS_PLAN (TRAN_ID VARCHAR2(20), SPRS_CODE VARCHAR2(20), PLAN_PERIOD VARCHAR2(20), PLAN_FREQ VARCHAR2(20))");
		// Key string PL#### with no earlier SPRS_PLAN row is expected to yield the first key
		// PL0001, asserted below.
		TestData.execute("INSERT INTO TRANSETUP (TRAN_WINDOW, TABLE_NAME, TRAN_ID_COL, REF_SER, KEY_STRING, WORKFLOW_OPT) VALUES ('w_sprs_plan', 'SPRS_PLAN', 'TRAN_ID', 'S-PLN', 'PL####', 1)");
		// The MERGE keeps a single VTPLANSAVE row, and its MSG_DESCR is the exact body the save
		// must return.
		TestData.execute("MERGE INTO MESSAGES (MSG_NO, MSG_STR, MSG_DESCR, MSG_TYPE) KEY (MSG_NO) VALUES ('VTPLANSAVE', 'Saved', 'Your plan is saved and sent for approval', 'S')");

		Map<String, String> plan = Map.of("Period", "2024-03", "TARGET_VIEW", "MONTHLY", "SELECTED_DATE", "12/03/2024", "ACTION", "SAVE", "FORCESAVE", "N");
		assertEquals("Your plan is saved and sent for approval", WebAppTestServer.post(client, "/PlannerProcessServlet", plan).body());
		String tranId = new CommonDBAccessEJB().getDBColumnValue("SPRS_PLAN", "TRAN_ID", "WHERE SPRS_CODE = 'E100' AND PLAN_PERIOD = '2024-03' AND PLAN_FREQ = 'MONTHLY'");
		assertEquals("PL0001", tranId);

		// A JWT from ExtAuthAppService is needed because getUserTasks reads a TOKEN_ID header
		// rather than the servlet session.
		TestData.execute("MERGE INTO EXT_AUTH_APPLICATION (APP_ID, SHARED_KEY, ACTIVE, ENABLE_SECURITY) KEY (APP_ID) VALUES ('PLANAPP', 'k', 'T', 'F')");
		String token = new JSONObject(WebAppTestServer.post(WebAppTestServer.newClient(), "/webService/ExtAuthAppService/Login",
			Map.of("USER", "PLANNER", "PASSWORD", "pw", "IS_PWD_ENCRYPT", "false", "APP_ID", "PLANAPP")).body()).getString("jwtToken");
		String tasks = client.send(HttpRequest.newBuilder(URI.create(WebAppTestServer.baseUrl() + "/webService/UserTasksService/getUserTasks?REF_SER=sprs_plan_aprv&REF_ID=" + tranId))
			.header("TOKEN_ID", token).build(), HttpResponse.BodyHandlers.ofString()).body();
		// The first task for REF_SER sprs_plan_aprv and the new key must belong to E100; the raw
		// body is the failure message.
		assertEquals("E100", new JSONObject(tasks).getJSONArray("results").getJSONObject(0).getString("USER_ID"), tasks);

		// 01/03/2024 lies before the allowed date, and this form sends no ACTION, yet a VTPLANDATE
		// error on SELECTED_DATE is expected.
		String refused = WebAppTestServer.post(client, "/PlannerProcessServlet", Map.of("Period", "2024-03", "TARGET_VIEW", "MONTHLY", "SELECTED_DATE", "01/03/2024")).body();
		assertTrue(refused.contains("id=\"VTPLANDATE\"") && refused.contains("column_name=\"SELECTED_DATE\""), refused);
	}
}
