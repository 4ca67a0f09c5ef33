/*
 * Exercises E12ExternalAPICall against a local HTTP API that is started once for the class and
 * stopped after it. Setup stores two key rows in ENT_EXT_API_KEY for API ORDERS: enterprise ENT_A
 * with scope E, which logs in through /Login, and a row with no enterprise and scope G, which logs
 * in through /oauth/token. The first test checks which login endpoint the constructor calls, that
 * the logged login responses hide the session or token value, and that a missing key fails with
 * message INVALIDKEY. The second test drives apiCallToPostData through each HTTP method and reads
 * API_CALL_LOG by reference id to check status and row counts.
 */
package ibase.webitm.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;

import ibase.TestData;
import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;
import stubs.ExternalRestApi;
import stubs.StandIn;

public class E12ExternalAPICallTest
{
	/**
	 * Shared by both tests; baseUrl is built from the port the server reports, because port 0 lets
	 * the system pick a free one.
	 */
	private static ExternalRestApi api;
	private static String baseUrl;

	@BeforeAll
	public static void startApi() throws Exception
	{
		// The credentials given to the server must match those in the login parameters stored
		// below, or the logins fail.
		api = new ExternalRestApi(0, "apiuser", "apipass");
		baseUrl = "http://localhost:" + api.getPort();
		String login = "{\"UserName\":\"apiuser\",\"Password\":\"apipass\"}";
		addKey("ENT_A", "ORDERS", "E", baseUrl + "/Login", login);
		// No enterprise makes this the fallback row. apiAuthKeyName names the response field that
		// holds the token, which is the field the log later shows hidden.
		addKey(null, "ORDERS", "G", baseUrl + "/oauth/token", "{\"UserName\":\"apiuser\",\"Password\":\"apipass\",\"apiAuthKeyName\":\"access_token\"}");
		// MERGE with KEY inserts or updates by MSG_NO, so setup does not fail when the message row
		// already exists.
		TestData.execute("MERGE INTO MESSAGES (MSG_NO, MSG_STR, MSG_DESCR, MSG_TYPE) KEY (MSG_NO) VALUES ('INVALIDKEY', 'Invalid API key', 'No API key', 'E')");
	}

	@AfterAll
	public static void stopApi()
	{
		api.stop();
	}

	/**
	 * Each key row gets the same fixed past effective date and API_TYPE 'A'; a null enterprise
	 * stores the global row.
	 */
	private static void addKey(String enterprise, String apiName, String scope, String url, String loginParameter) throws Exception
	{
		TestData.execute("INSERT INTO ENT_EXT_API_KEY (ENTERPRISE, API_NAME, API_SCOPE, EFF_FROM, API_URL, API_LOGIN_PARAMETER, API_TYPE) VALUES (?, ?, ?, DATE '2020-01-01', ?, ?, 'A')",
			enterprise, apiName, scope, url, loginParameter);
	}

	/**
	 * Returns status, response data and the total row count for refID, read from the newest row
	 * (highest TRAN_ID). COUNT(*) OVER () repeats the count on every row. At least one row must
	 * exist, because the result of rs.next() is not checked.
	 */
	private static String[] logRow(String refID) throws Exception
	{
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement("SELECT CALL_STATUS, RESP_DATA, COUNT(*) OVER () FROM API_CALL_LOG WHERE REF_ID = ? ORDER BY TRAN_ID DESC"))
		{
			pstmt.setString(1, refID);
			try (ResultSet rs = pstmt.executeQuery())
			{
				rs.next();
				return new String[] { rs.getString(1), rs.getString(2), rs.getString(3) };
			}
		}
	}

	@Test
	public void logsInByTheEnterpriseRowElseTheGlobalOne() throws Exception
	{
		// The constructor alone performs the login, so the last request the server received shows
		// which endpoint was used.
		new E12ExternalAPICall("ORDERS", TestData.userInfo("APIUSER1", "ENT_A"));
		assertEquals("/Login", api.getReceived().get(api.getReceived().size() - 1).getString("path"));
		// ENT_B has no row of its own, so the row without an enterprise is chosen.
		new E12ExternalAPICall("ORDERS", TestData.userInfo("APIUSER2", "ENT_B"));
		assertEquals("/oauth/token", api.getReceived().get(api.getReceived().size() - 1).getString("path"));
		// The logged response data keeps the field name but replaces the session value with
		// asterisks.
		assertEquals("{\"SessionId\":\"****\"}", new CommonDBAccessEJB().getDBColumnValue("API_CALL_LOG", "RESP_DATA", "WHERE API_URL = '" + baseUrl + "/Login'"));
		assertEquals("{\"access_token\":\"****\"}", new CommonDBAccessEJB().getDBColumnValue("API_CALL_LOG", "RESP_DATA", "WHERE API_URL = '" + baseUrl + "/oauth/token'"));

		// No row for INVOICES exists under any enterprise, so the constructor throws; its message
		// is XML carrying the INVALIDKEY id and a description naming the enterprise.
		Exception noKey = assertThrows(Exception.class, () -> new E12ExternalAPICall("INVOICES", TestData.userInfo("APIUSER2", "ENT_B")));
		assertTrue(noKey.getMessage().contains("id=\"INVALIDKEY\""), noKey.getMessage());
		assertTrue(noKey.getMessage().contains("<description>Valid OpenAI api key is not found against your enterprise ENT_B.</description>"), noKey.getMessage());
	}

	@Test
	public void callsWithEachMethodAndLogsEachCall() throws Exception
	{
		UserInfoBean userInfo = TestData.userInfo("APIUSER1", "ENT_A");
		E12ExternalAPICall sessionCall = new E12ExternalAPICall("ORDERS", userInfo);
		String url = baseUrl + "/orders/1";
		// All five calls share reference R1 and use the same URL, so they act on one resource and
		// add to one group of log rows.
		sessionCall.apiCallToPostData("ORDERS", url, "A", "E", "R1", "S-ORD", "POST", new JSONObject().put("qty", 1), userInfo, "");
		sessionCall.apiCallToPostData("ORDERS", url, "A", "E", "R1", "S-ORD", "PATCH", new JSONObject().put("rate", 5), userInfo, "");
		// POST and PATCH are merged on the server, and GET returns the merged data. The replace
		// makes the key order fixed, because JSONObject does not fix the order of its keys.
		assertEquals("{\"qty\":1,\"rate\":5}", new JSONObject(sessionCall.apiCallToPostData("ORDERS", url, "A", "E", "R1", "S-ORD", "GET", new JSONObject(), userInfo, "")).getString("data").replace("\"rate\":5,\"qty\":1", "\"qty\":1,\"rate\":5"));
		sessionCall.apiCallToPostData("ORDERS", url, "A", "E", "R1", "S-ORD", "PUT", new JSONObject().put("qty", 2), userInfo, "");
		sessionCall.apiCallToPostData("ORDERS", url, "A", "E", "R1", "S-ORD", "DELETE", new JSONObject(), userInfo, "");
		// Five calls with R1 leave five log rows, and the newest one has status S.
		assertEquals("S", logRow("R1")[0]);
		assertEquals("5", logRow("R1")[2]);

		// This GET runs after the DELETE, under a new reference R2, and is logged with status E.
		sessionCall.apiCallToPostData("ORDERS", url, "A", "E", "R2", "S-ORD", "GET", new JSONObject(), userInfo, "");
		assertEquals("E", logRow("R2")[0]);

		E12ExternalAPICall tokenCall = new E12ExternalAPICall("ORDERS", TestData.userInfo("APIUSER2", "ENT_B"));
		// writeApiCallLog creates a row with status P for R3 and returns its tran id. Passing that
		// id to the call makes it update the row rather than add one, so the count stays 1 and the
		// status becomes S.
		String tranId = new APIUtility().writeApiCallLog(userInfo, "", "P", "", "", "", "ORDERS", url, "E", "A", "R3", "S-ORD");
		// The body is an XML string rather than a JSONObject, and the next assertion shows it is
		// sent as application/xml.
		tokenCall.apiCallToPostData("ORDERS", baseUrl + "/orders/2", "A", "G", "R3", "S-ORD", "POST", "<order><qty>3</qty></order>", userInfo, tranId);
		assertEquals("application/xml", api.getReceived().get(api.getReceived().size() - 1).getString("contentType"));
		assertEquals("S", logRow("R3")[0]);
		assertEquals("1", logRow("R3")[2]);
		assertTrue(logRow("R3")[1].contains("<order><qty>3"), logRow("R3")[1]);

		// A second server that always answers with an xmlBody field; the assertion below expects
		// apiCallToPostData to return that XML text as is.
		StandIn xmlApi = new StandIn(0)
		{
			@Override
			protected JSONObject handle(HttpExchange exchange, String body)
			{
				return new JSONObject().put("xmlBody", "<order><status>saved</status></order>");
			}
		};
		// The finally block stops the extra server even when an assertion fails.
		try
		{
			assertEquals("<order><status>saved</status></order>", tokenCall.apiCallToPostData("ORDERS", "http://localhost:" + xmlApi.getPort() + "/orders/4", "A", "G", "R4", "S-ORD", "POST", "<order><qty>4</qty></order>", userInfo, ""));
			assertEquals("S", logRow("R4")[0]);
		}
		finally
		{
			xmlApi.stop();
		}
	}
}
