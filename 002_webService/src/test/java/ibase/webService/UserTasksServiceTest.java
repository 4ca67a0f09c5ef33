/*
 * Calls getUserTasks over GET and over a form POST, expecting the same JSON that lists only
 * pending tasks of one REF_SER and REF_ID. Calls without a valid JWT in TOKEN_ID must get the
 * fixed "Invalid Token" error.
 */
package ibase.webService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import ibase.TestData;
import org.junit.jupiter.api.Test;

public class UserTasksServiceTest
{
	/**
	 * A new client without cookies, so the TOKEN_ID header is the only credential; a null token
	 * sends no header.
	 */
	private static String getTasks(String query, String token) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(WebAppTestServer.baseUrl() + "/webService/UserTasksService/getUserTasks?" + query));
		if (token != null)
		{
			request.header("TOKEN_ID", token);
		}
		return HttpClient.newHttpClient().send(request.GET().build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void getAndPostListThePendingTasksOfATransaction() throws Exception
	{
		WebAppTestServer.addUser("TASKUSER", "pw");
		TestData.execute("MERGE INTO EXT_AUTH_APPLICATION (APP_ID, SHARED_KEY, ACTIVE, ENABLE_SECURITY) KEY (APP_ID) VALUES ('TASKAPP', 'k', 'T', 'F')");
		// Of these three rows only the first is expected: the second has status C, and the third
		// has another REF_ID.
		TestData.execute("INSERT INTO USER_TASKS (REF_SER, REF_ID, USER_ID, TASK_DESCR, STATUS) VALUES ('S-ORD', 'T1', 'U1', 'Approve order', 'P')");
		TestData.execute("INSERT INTO USER_TASKS (REF_SER, REF_ID, USER_ID, TASK_DESCR, STATUS) VALUES ('S-ORD', 'T1', 'U2', 'Done already', 'C')");
		TestData.execute("INSERT INTO USER_TASKS (REF_SER, REF_ID, USER_ID, TASK_DESCR, STATUS) VALUES ('S-ORD', 'T2', 'U1', 'Other order', 'P')");
		String token = new JSONObject(WebAppTestServer.post(WebAppTestServer.newClient(), "/webService/ExtAuthAppService/Login",
			Map.of("USER", "TASKUSER", "PASSWORD", "pw", "IS_PWD_ENCRYPT", "false", "APP_ID", "TASKAPP")).body()).getString("jwtToken");

		String byGet = getTasks("REF_SER=S-ORD&REF_ID=T1", token);
		JSONArray tasks = new JSONObject(byGet).getJSONArray("results");
		// One result shows that both status and REF_ID filter the list.
		assertEquals(1, tasks.length());
		assertEquals("Approve order", tasks.getJSONObject(0).getString("TASK_DESCR"));

		HttpRequest post = HttpRequest.newBuilder(URI.create(WebAppTestServer.baseUrl() + "/webService/UserTasksService/getUserTasks")).header("TOKEN_ID", token)
			.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("REF_SER=S-ORD&REF_ID=T1")).build();
		// The same parameters as a form body must give a byte-for-byte identical JSON string.
		assertEquals(byGet, HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	public void missingOrWrongTokenIsRefused() throws Exception
	{
		// The exact string also fixes the key order, results before status.
		assertEquals("{\"results\":\"Invalid Token\",\"status\":\"error\"}", getTasks("REF_SER=S-ORD&REF_ID=T1", null));
		assertEquals("{\"results\":\"Invalid Token\",\"status\":\"error\"}", getTasks("REF_SER=S-ORD&REF_ID=T1", "not-a-token"));
	}
}
