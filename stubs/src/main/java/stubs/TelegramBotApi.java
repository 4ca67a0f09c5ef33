/*
 * Fakes sendMessage and sendDocument for known tokens, recording each made-up message.
 */
package stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Telegram Bot API: POST /bot<token>/sendMessage (chat_id, text) and
 * /bot<token>/sendDocument (chat_id and caption in the query, the file as the multipart part
 * "document"). It answers {"ok":true,"result":<message>} with a new message id, and refuses a token
 * it was not given with 401, as that API does.
 */
public class TelegramBotApi extends StandIn
{
	private final Set<String> tokens;
	private final AtomicInteger messageId = new AtomicInteger();

	public TelegramBotApi(int port, Collection<String> tokens) throws IOException
	{
		super(port);
		this.tokens = new HashSet<String>(tokens);
	}

	@Override
	protected JSONObject handle(HttpExchange exchange, String body)
	{
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (path.length != 3 || !path[1].startsWith("bot") || !tokens.contains(path[1].substring(3)))
		{
			return new JSONObject().put("ok", false).put("error_code", 401).put("description", "Unauthorized").put("httpStatus", 401);
		}
		// Only a JSON body and the query are read, unlike Telegram, which also reads form and
		// multipart fields; any chat_id passes, where Telegram rejects an unknown chat with 400.
		JSONObject params = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : query == null ? new String[0] : query.split("&"))
		{
			String[] nameValue = param.split("=", 2);
			params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		JSONObject message = new JSONObject().put("message_id", messageId.incrementAndGet()).put("date", System.currentTimeMillis() / 1000)
			.put("chat", new JSONObject().put("id", params.opt("chat_id")));
		if ("sendMessage".equals(path[2]))
		{
			message.put("text", params.optString("text"));
		}
		else if ("sendDocument".equals(path[2]))
		{
			Matcher fileName = Pattern.compile("name=\"document\"; filename=\"([^\"]*)\"").matcher(body);
			if (!fileName.find())
			{
				return new JSONObject().put("ok", false).put("error_code", 400).put("description", "Bad Request: there is no document in the request").put("httpStatus", 400);
			}
			message.put("document", new JSONObject().put("file_name", fileName.group(1))).put("caption", params.optString("caption"));
		}
		else
		{
			return new JSONObject().put("ok", false).put("error_code", 404).put("description", "Not Found").put("httpStatus", 404);
		}
		received(message);
		return new JSONObject().put("ok", true).put("result", message);
	}
}
