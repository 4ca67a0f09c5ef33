package stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the natural-language engines that find item codes in text, in the two forms their
 * callers use. Wit.ai: POST /utterances teaches [{text, entities:[{entity, value}]}], GET
 * /message?q=text answers {text, entities:{entity:[{value, confidence}]}}. Rasa: POST /model/train
 * teaches {rasa_nlu_data:{common_examples:[{text, entities:[{entity, value}]}]}}, POST /model/parse
 * of {text} answers {text, entities:[{entity, value, confidence}]}. A text gets the entity of the
 * taught text that shares the most words with it.
 */
public class NluEngine extends StandIn
{
	private final TextIndex index = new TextIndex();
	private final JSONObject entities = new JSONObject();

	public NluEngine(int port) throws IOException
	{
		super(port);
	}

	@Override
	protected synchronized JSONObject handle(HttpExchange exchange, String body)
	{
		String path = exchange.getRequestURI().getPath();
		received(new JSONObject().put("path", path).put("body", body));
		if ("/utterances".equals(path) || "/model/train".equals(path))
		{
			JSONArray examples = path.startsWith("/model") ? new JSONObject(body).getJSONObject("rasa_nlu_data").getJSONArray("common_examples") : new JSONArray(body);
			for (int ctr = 0; ctr < examples.length(); ctr++)
			{
				JSONObject example = examples.getJSONObject(ctr);
				String id = String.valueOf(index.size());
				index.put(id, example.getString("text"));
				entities.put(id, example.getJSONArray("entities").getJSONObject(0));
			}
			return new JSONObject().put("n", examples.length());
		}
		String text = "/message".equals(path) ? URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()).replaceFirst("^q=", ""), StandardCharsets.UTF_8) : new JSONObject(body).optString("text");
		String id = index.nearest(text);
		// Confidence is always 1.0 in this stub, unlike Wit.ai and Rasa, which score each match
		// from their trained model.
		JSONObject found = id == null ? null : new JSONObject().put("value", entities.getJSONObject(id).get("value")).put("confidence", 1.0);
		if ("/message".equals(path))
		{
			JSONObject byEntity = new JSONObject();
			if (found != null)
			{
				byEntity.put(entities.getJSONObject(id).getString("entity"), new JSONArray().put(found));
			}
			return new JSONObject().put("text", text).put("entities", byEntity);
		}
		JSONArray list = new JSONArray();
		if (found != null)
		{
			list.put(found.put("entity", entities.getJSONObject(id).getString("entity")));
		}
		return new JSONObject().put("text", text).put("entities", list);
	}
}
