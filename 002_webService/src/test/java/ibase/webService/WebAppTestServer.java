/*
 * Starts the web app lazily in baseUrl, the first time post, get or a test asks for the URL, and
 * reuses it for the rest of the JVM. The other helpers store users with SHA-256 password hashes,
 * make cookie-keeping clients and send form posts or GETs relative to the /ibase context. login
 * ties these together: it stores the user, makes a client and posts to AuthenticateServlet so the
 * client holds a session.
 */
package ibase.webService;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.jsp.JspFactory;

import org.apache.commons.io.FileUtils;
import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import ibase.TestData;
import ibase.utility.CommonConstants;

/**
 * The web app in an embedded Jetty, loaded from a copy of ibase.war (at APPLICATION_CONTEXT, in
 * target) and its web.xml, with JSP, started once for all tests.
 */
public class WebAppTestServer
{
	/**
	 * Null until the first start; afterwards it also marks the server as running.
	 */
	private static String baseUrl;

	/**
	 * Synchronized so that two first callers cannot both start a server and copy the war.
	 */
	public static synchronized String baseUrl() throws Exception
	{
		if (baseUrl == null)
		{
			File webRoot = new File(CommonConstants.APPLICATION_CONTEXT);
			// Copies the ibase.war folder from the working directory, so the server runs from the
			// copy under APPLICATION_CONTEXT.
			FileUtils.copyDirectory(new File("ibase.war"), webRoot);
			// Port 0 lets the OS pick a free port; the real one is read back from the connector
			// once the server has started.
			Server server = new Server(0);
			WebAppContext webApp = new WebAppContext(webRoot.getPath(), "/ibase");
			// Classes on the test classpath win over copies in the web app, so the test's stubs
			// are the ones loaded.
			webApp.setParentLoaderPriority(true);
			// Jasper needs an InstanceManager attribute and a default JspFactory to run JSPs in
			// Jetty.
			webApp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
			JspFactory.setDefaultFactory(new JspFactoryImpl());
			server.setHandler(webApp);
			server.start();
			baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ibase";
		}
		return baseUrl;
	}

	public static String sha256(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
		{
			// Two lowercase hex digits per byte, 64 characters in all; a byte of 0x0a becomes
			// "0a".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public static void addUser(String userCode, String password) throws Exception
	{
		// MERGE keyed on CODE updates the password of an existing user rather than adding a second
		// row; the name is set to the code.
		TestData.execute("MERGE INTO USERS (CODE, NAME, PASS_WD_SHA) KEY (CODE) VALUES (?, ?, ?)", userCode, userCode, sha256(password));
	}

	/** A client that keeps its session cookie. */
	public static HttpClient newClient()
	{
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	public static HttpResponse<String> post(HttpClient client, String path, Map<String, String> form) throws Exception
	{
		// Only values are URL-encoded, so "10/03/2024" is sent as "10%2F03%2F2024"; keys must need
		// no encoding.
		String body = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl() + path)).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> get(HttpClient client, String path) throws Exception
	{
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl() + path)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Adds the user and logs a new client in as that user. */
	public static HttpClient login(String userCode, String password) throws Exception
	{
		addUser(userCode, password);
		HttpClient client = newClient();
		// The response is ignored, so a failed login shows only in later requests of this client.
		post(client, "/AuthenticateServlet", Map.of("USER_CODE", userCode, "PASSWORD", password));
		return client;
	}
}
