/*
 * Posts credentials to AuthenticateServlet through the test web server, then checks a GET made by
 * the same client. A good login answers 200 VALID, and the GET then answers the user code, so the
 * session holds the user. A bad login answers 401 with INVALID_PWD or INVALID_USR, and the
 * following GET also gets 401.
 */
package ibase.webService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class AuthenticateServletTest
{
	@Test
	public void rightPasswordSetsUserInfoForTheSession() throws Exception
	{
		WebAppTestServer.addUser("ALICE", "secret");
		HttpClient client = WebAppTestServer.newClient();
		HttpResponse<String> response = WebAppTestServer.post(client, "/AuthenticateServlet", Map.of("USER_CODE", "ALICE", "PASSWORD", "secret"));
		assertEquals(200, response.statusCode());
		assertEquals("VALID", response.body());
		assertEquals("ALICE", WebAppTestServer.get(client, "/AuthenticateServlet").body());
	}

	@Test
	public void wrongPasswordUnknownAndEmptyUserAreRefused() throws Exception
	{
		WebAppTestServer.addUser("BOB", "secret");
		// An empty user code is refused as INVALID_USR, the same as an unknown one.
		String[][] cases = { { "BOB", "wrong", "INVALID_PWD" }, { "NOBODY", "secret", "INVALID_USR" }, { "", "secret", "INVALID_USR" } };
		for (String[] loginCase : cases)
		{
			// Each case uses a fresh client, so no session carries over from the case before.
			HttpClient client = WebAppTestServer.newClient();
			HttpResponse<String> response = WebAppTestServer.post(client, "/AuthenticateServlet", Map.of("USER_CODE", loginCase[0], "PASSWORD", loginCase[1]));
			assertEquals(401, response.statusCode());
			assertEquals(loginCase[2], response.body());
			assertEquals(401, WebAppTestServer.get(client, "/AuthenticateServlet").statusCode());
		}
	}
}
