package stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the REST services that give the default values of a document's AI-process
 * variables: a POST of form data (k=v&k2=v2) to any path is answered with the values it names, as
 * {"service": <path>, "k": "v", ...}.
 */
public class DefaultValueService extends StandIn
{
	public DefaultValueService(int port) throws IOException
	{
		super(port);
	}

	@Override
	protected JSONObject handle(HttpExchange exchange, String body)
	{
		JSONObject values = new JSONObject().put("service", exchange.getRequestURI().getPath());
		for (String param : body.isEmpty() ? new String[0] : body.split("&"))
		{
			String[] nameValue = param.split("=", 2);
			values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		received(values);
		return values;
	}
}
