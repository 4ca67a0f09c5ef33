package stubs;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the push notification service: POST of a notification (JSON with message and
 * users) is kept and answered with an id and the number of users it went to.
 */
public class PushNotificationService extends StandIn
{
	public PushNotificationService(int port) throws IOException
	{
		super(port);
	}

	@Override
	protected JSONObject handle(HttpExchange exchange, String body)
	{
		JSONObject notification = new JSONObject(body);
		if (!notification.has("message") || notification.optJSONArray("users") == null)
		{
			return new JSONObject().put("error", "message and users are needed").put("httpStatus", 400);
		}
		received(notification);
		return new JSONObject().put("id", UUID.randomUUID().toString()).put("sent", notification.getJSONArray("users").length());
	}
}
