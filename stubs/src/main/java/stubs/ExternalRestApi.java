package stubs;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for an external application's REST API. POST /Login answers {"SessionId": ...} and POST
 * /oauth/token answers {"access_token": ...} for the right UserName and Password. Every other path
 * is a record store that needs the session (cookie B1SESSION) or the token (Authorization: Bearer):
 * POST and PUT store the body under the path, PATCH merges JSON into it, GET answers it, DELETE
 * removes it; a path with no record answers errorCode 404.
 */
public class ExternalRestApi extends StandIn
{
	private final String userName;
	private final String password;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, String> records = new ConcurrentHashMap<String, String>();

	public ExternalRestApi(int port, String userName, String password) throws IOException
	{
		super(port);
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected JSONObject handle(HttpExchange exchange, String body)
	{
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		received(new JSONObject().put("method", method).put("path", path).put("body", body)
			.put("contentType", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"))));
		if ("/Login".equals(path) || "/oauth/token".equals(path))
		{
			JSONObject login = new JSONObject(body);
			if (!userName.equals(login.optString("UserName")) || !password.equals(login.optString("Password")))
			{
				return new JSONObject().put("error", "Invalid login").put("httpStatus", 401);
			}
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			return new JSONObject().put("/Login".equals(path) ? "SessionId" : "access_token", session);
		}
		String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String session = cookie.startsWith("B1SESSION=") ? cookie.substring(10).split(";")[0] : "";
		if (!sessions.contains(session) && !(authorization.startsWith("Bearer ") && sessions.contains(authorization.substring(7))))
		{
			return new JSONObject().put("error", "Not logged in").put("httpStatus", 401);
		}
		String record = records.get(path);
		if (!"POST".equals(method) && !"PUT".equals(method) && record == null)
		{
			return new JSONObject().put("errorCode", "404").put("message", "No record at " + path).put("httpStatus", 404);
		}
		if ("POST".equals(method) || "PUT".equals(method))
		{
			record = body;
		}
		else if ("PATCH".equals(method))
		{
			JSONObject merged = new JSONObject(record);
			JSONObject changes = new JSONObject(body);
			for (String key : changes.keySet())
			{
				merged.put(key, changes.get(key));
			}
			record = merged.toString();
		}
		else if ("DELETE".equals(method))
		{
			records.remove(path);
			return new JSONObject().put("errorCode", "000").put("path", path);
		}
		records.put(path, record);
		return new JSONObject().put("errorCode", "000").put("path", path).put("data", record);
	}
}
