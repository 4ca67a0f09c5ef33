/*
 * Exercises the external-application authentication service over HTTP, each call from a new client
 * with its JSON reply checked. Apps are registered in EXT_AUTH_APPLICATION with one shared key,
 * and JWTs from the service are verified here with HMAC256 over that key. Login is tested with
 * hashed and plain passwords, and refused for a bad password, an inactive app, too many attempts
 * under security and a daily API limit. Other tests cover storing a channel token, logout twice,
 * token exchange, and file writes under dump, the last three using a JWT from signIn.
 */
package ibase.webService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import ibase.TestData;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import ibase.utility.CommonConstants;

public class ExtAuthAppServiceTest
{
	/**
	 * Stored for every app by addApp and used to verify tokens locally, so the two always agree.
	 */
	private static final String SHARED_KEY = "app-shared-key";

	/**
	 * MERGE keyed on APP_ID lets several tests register the same app without duplicate rows;
	 * ACTIVE and ENABLE_SECURITY take 'T' or 'F'.
	 */
	private static void addApp(String appId, String active, String enableSecurity) throws Exception
	{
		TestData.execute("MERGE INTO EXT_AUTH_APPLICATION (APP_ID, SHARED_KEY, ACTIVE, ENABLE_SECURITY) KEY (APP_ID) VALUES (?, ?, ?, ?)", appId, SHARED_KEY, active, enableSecurity);
	}

	/**
	 * Posts the form to the named service method and parses the body as JSON, throwing if it is
	 * not JSON.
	 */
	private static JSONObject call(String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(WebAppTestServer.post(WebAppTestServer.newClient(), "/webService/ExtAuthAppService/" + method, form).body());
	}

	/**
	 * IS_PWD_ENCRYPT=false sends the password as plain text.
	 */
	private static JSONObject login(String userCode, String password, String appId) throws Exception
	{
		return call("Login", Map.of("USER", userCode, "PASSWORD", password, "IS_PWD_ENCRYPT", "false", "APP_ID", appId));
	}

	/** Signs a user in to the app APP1 and answers the JWT. */
	private static String signIn(String userCode) throws Exception
	{
		WebAppTestServer.addUser(userCode, "pw");
		addApp("APP1", "T", "F");
		// getString throws when the login was refused, failing the calling test at once.
		return login(userCode, "pw", "APP1").getString("jwtToken");
	}

	@Test
	public void loginGivesAJwtThatNamesTheUser() throws Exception
	{
		WebAppTestServer.addUser("EXT1", "pw");
		addApp("APP1", "T", "F");
		// Without IS_PWD_ENCRYPT the password is sent as its SHA-256 hash.
		JSONObject response = call("Login", Map.of("USER", "EXT1", "PASSWORD", WebAppTestServer.sha256("pw"), "APP_ID", "APP1"));
		assertEquals("Authentication successful.", response.getString("results"));
		// verify checks the signature and expiry before the loginCode claim is read.
		assertEquals("EXT1", JWT.require(Algorithm.HMAC256(SHARED_KEY)).build().verify(response.getString("jwtToken")).getClaim("loginCode").asString());
	}

	@Test
	public void loginRefusals() throws Exception
	{
		WebAppTestServer.addUser("EXT2", "pw");
		addApp("APP1", "T", "F");
		addApp("OFF", "F", "F");
		addApp("SECURE", "T", "T");
		JSONObject response = login("EXT2", "bad", "APP1");
		assertEquals("error", response.getString("status"));
		assertEquals("Please enter a valid user name and password.", response.getString("results"));
		// An inactive app refuses even the right password.
		assertEquals("The application is not active.", login("EXT2", "pw", "OFF").getString("results"));

		// With security enabled, after two failed attempts a third with the right password is
		// refused and gets no token.
		login("EXT2", "bad", "SECURE");
		login("EXT2", "bad", "SECURE");
		response = login("EXT2", "pw", "SECURE");
		assertFalse(response.has("jwtToken"));
		assertEquals("The maximum number of login attempts is reached. Please contact the administrator.", response.getString("results"));

		// Puts EXT2 in enterprise ENT1, which already has one API call logged, so a limit of 1 is
		// already used up.
		TestData.execute("UPDATE USERS SET ENTERPRISE = 'ENT1' WHERE CODE = 'EXT2'");
		TestData.execute("INSERT INTO API_CALL_LOG (ENTERPRISE, CALL_DATE) VALUES ('ENT1', SYSTIMESTAMP)");
		// Cleared in finally so later tests are not limited even if a call throws.
		System.setProperty("DAILY_API_LIMIT", "1");
		String tokenResponse;
		try
		{
			response = login("EXT2", "pw", "APP1");
			// updateJWTToken is limited too and answers in its own Status/Result form.
			tokenResponse = WebAppTestServer.post(WebAppTestServer.newClient(), "/webService/ExtAuthAppService/updateJWTToken", Map.of("TOKEN_ID", "tok-2", "APP_ID", "CHAT_APP", "USER", "EXT2")).body();
		}
		finally
		{
			System.clearProperty("DAILY_API_LIMIT");
		}
		assertEquals("Reject", response.getString("status"));
		assertEquals("Daily API call limit exceeded", response.getString("results"));
		assertEquals("{\"Status\":\"Reject\",\"Result\":\"Daily API call limit exceeded\"}", tokenResponse);
	}

	@Test
	public void updateJWTTokenStoresTheToken() throws Exception
	{
		WebAppTestServer.addUser("EXT3", "pw");
		// EXT3 has a channel row without a token; EXT3B's row with tok-0 must be left alone.
		TestData.execute("INSERT INTO USER_ACC_CHANNEL (USER_ID, APP_ID) VALUES ('EXT3', 'CHAT_APP')");
		TestData.execute("INSERT INTO USER_ACC_CHANNEL (USER_ID, APP_ID, TOKEN_ID) VALUES ('EXT3B', 'CHAT_APP', 'tok-0')");
		// Counting database sessions before and after checks that the call leaves no session open.
		String sessions = new ibase.ejb.CommonDBAccessEJB().getDBColumnValue("INFORMATION_SCHEMA.SESSIONS", "COUNT(*)", "");
		String response = WebAppTestServer.post(WebAppTestServer.newClient(), "/webService/ExtAuthAppService/updateJWTToken", Map.of("TOKEN_ID", "tok-1", "APP_ID", "CHAT_APP", "USER", "EXT3")).body();
		assertEquals("{\"Status\":\"Accept\",\"Result\":\"Sucess\"}", response);
		assertEquals("tok-1", new ibase.ejb.CommonDBAccessEJB().getDBColumnValue("USER_ACC_CHANNEL", "TOKEN_ID", "WHERE APP_ID = 'CHAT_APP' AND USER_ID = 'EXT3'"));
		assertEquals("tok-0", new ibase.ejb.CommonDBAccessEJB().getDBColumnValue("USER_ACC_CHANNEL", "TOKEN_ID", "WHERE USER_ID = 'EXT3B'"));
		assertEquals(sessions, new ibase.ejb.CommonDBAccessEJB().getDBColumnValue("INFORMATION_SCHEMA.SESSIONS", "COUNT(*)", ""));
	}

	@Test
	public void logoutOnceThenAlreadyLoggedOut() throws Exception
	{
		String jwt = signIn("EXT4");
		// The same JWT logged out twice gives a different answer, so the logout is recorded by the
		// service.
		assertEquals("User has been logged out.", call("Logout", Map.of("JWT", jwt, "APP_ID", "APP1")).getString("results"));
		assertEquals("User has been already logged out.", call("Logout", Map.of("JWT", jwt, "APP_ID", "APP1")).getString("results"));
	}

	@Test
	public void tokenExchangeGivesAShortLivedTokenAndRefusesBadOnes() throws Exception
	{
		String jwt = signIn("EXT5");
		JSONObject response = call("tokenExchange", Map.of("JWT", jwt, "APP_ID", "APP1"));
		assertEquals("success", response.getString("status"));
		Date shortExpiry = JWT.require(Algorithm.HMAC256(SHARED_KEY)).build().verify(response.getString("results")).getExpiresAt();
		// compareTo answers -1, so the exchanged token expires strictly before the original.
		assertEquals(-1, shortExpiry.compareTo(JWT.decode(jwt).getExpiresAt()));

		// A malformed token and an expired token are answered with different messages.
		response = call("tokenExchange", Map.of("JWT", "not-a-token", "APP_ID", "APP1"));
		assertEquals("error", response.getString("status"));
		assertEquals("Invalid Token", response.getString("results"));

		// Signed with the right key but expired a minute ago, so only the expiry can fail.
		String expired = JWT.create().withClaim("loginCode", "EXT5").withExpiresAt(new Date(System.currentTimeMillis() - 60000)).sign(Algorithm.HMAC256(SHARED_KEY));
		response = call("tokenExchange", Map.of("JWT", expired, "APP_ID", "APP1"));
		assertEquals("error", response.getString("status"));
		assertEquals("Token has been expired", response.getString("results"));
	}

	@Test
	public void fileWriteWritesUnderDump() throws Exception
	{
		String jwt = signIn("EXT6");
		// Name "note", location "notes" and type "txt" give the file dump/notes/note.txt under
		// JBOSSHOME.
		JSONObject response = call("fileWrite", Map.of("fileData", "hello file", "fileDetails", "{\"file_name\":\"note\",\"file_loc\":\"notes\",\"file_type\":\"txt\"}", "JWT", jwt, "APP_ID", "APP1"));
		assertEquals("success", response.getString("status"));
		assertEquals("hello file", Files.readString(new File(CommonConstants.JBOSSHOME, "dump/notes/note.txt").toPath()));
	}

	@Test
	public void writeFileObjectStoresTheUpload() throws Exception
	{
		String jwt = signIn("EXT7");
		// Empty file_name and file_type, so the stored name comes from the uploaded part:
		// upload.csv.
		Map<String, String> fields = new HashMap<String, String>(Map.of("APP_ID", "APP1", "JWT", jwt, "fileDetails", "{\"file_name\":\"\",\"file_loc\":\"uploads\",\"file_type\":\"\"}"));
		StringBuilder body = new StringBuilder();
		// Builds the multipart body by hand, one part per field, separated by the XBOUNDARY line.
		for (Map.Entry<String, String> field : fields.entrySet())
		{
			body.append("--XBOUNDARY\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n");
		}
		// The file part comes last, followed by the closing boundary marked with a trailing "--".
		body.append("--XBOUNDARY\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload.csv\"\r\nContent-Type: text/csv\r\n\r\na,b\r\n--XBOUNDARY--\r\n");
		// Sent directly so the multipart content type and its boundary can be set.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WebAppTestServer.baseUrl() + "/webService/ExtAuthAppService/writeFileObject"))
			.header("Content-Type", "multipart/form-data; boundary=XBOUNDARY").POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("success", new JSONObject(response.body()).getString("status"));
		assertEquals("a,b", Files.readString(new File(CommonConstants.JBOSSHOME, "dump/uploads/upload.csv").toPath()));
	}
}
