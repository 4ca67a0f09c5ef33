package stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Python AI services. The data extractor (a multipart upload of a document, the
 * request JSON in the jsonData query parameter) reads the file's text as its OCR_DATA and the
 * comma-separated rows of that text as its layout (EXTRACT_LAYOUT_DATA, CSV); the layout-text
 * extractor (a path ending in getlayouttextaidata) gives the layout of the OCR_DATA it is sent; the
 * vector lookup (a path holding VectorLookup) answers each text of queryJson with the nearest
 * record of its index as {key: {id, material_description}}; the intent service (a path ending in
 * getInvokeIntent) picks from the INTENT_LIST it is sent ("domain:D, intent: ID, entities: 'E1', ..."
 * a line) the intent whose name shares the most words with intent_input, and takes as each
 * entity's value the word after the entity's name in the input (for DATE_RANGE, "from A to B"
 * gives {"from": A, "to": B}), or answers an error when no intent fits. Requests other than the
 * upload send jsonData=<JSON>.
 */
public class PythonAIServices extends StandIn
{
	private final TextIndex index = new TextIndex();

	/**
	 * indexFile, if not null, is a JSON object {id: material description} for the vector index.
	 */
	public PythonAIServices(int port, String indexFile) throws IOException
	{
		super(port);
		if (indexFile != null)
		{
			JSONObject records = new JSONObject(new String(Files.readAllBytes(Paths.get(indexFile)), StandardCharsets.UTF_8));
			records.keySet().forEach(id -> index.put(id, records.getString(id)));
		}
	}

	public TextIndex getIndex()
	{
		return index;
	}

	@Override
	protected JSONObject handle(HttpExchange exchange, String body)
	{
		String path = exchange.getRequestURI().getPath();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (contentType.startsWith("multipart/form-data"))
		{
			String query = String.valueOf(exchange.getRequestURI().getRawQuery()).replaceFirst("^jsonData=", "");
			JSONObject request = new JSONObject(URLDecoder.decode(query, StandardCharsets.UTF_8));
			String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
			String part = body.substring(body.indexOf(boundary) + boundary.length());
			String ocrData = part.substring(part.indexOf("\r\n\r\n") + 4, part.indexOf("\r\n" + boundary));
			received(request.put("path", path).put("OCR_DATA", ocrData));
			return extracted(new JSONObject().put("OCR_DATA", ocrData).put("EXTRACT_LAYOUT_DATA", layout(ocrData)));
		}
		JSONObject request = new JSONObject(body.replaceFirst("^jsonData=", ""));
		received(request.put("path", path));
		if (path.endsWith("getlayouttextaidata"))
		{
			return extracted(new JSONObject().put("EXTRACT_LAYOUT_DATA", layout(request.optString("OCR_DATA"))));
		}
		if (path.endsWith("getInvokeIntent"))
		{
			return intent(URLDecoder.decode(request.optString("intent_input"), StandardCharsets.UTF_8), request.optString("INTENT_LIST"));
		}
		if (path.contains("VectorLookup"))
		{
			JSONObject queries = request.optJSONObject("queryJson"), answer = new JSONObject();
			for (String key : queries == null ? new String[0] : queries.keySet().toArray(new String[0]))
			{
				String id = index.nearest(queries.optString(key));
				answer.put(key, id == null ? new JSONObject() : new JSONObject().put("id", id).put("material_description", index.text(id)));
			}
			return answer;
		}
		return new JSONObject().put("status", 0).put("error", "no service at " + path).put("httpStatus", 404);
	}

	private static JSONObject intent(String input, String intentList)
	{
		TextIndex intents = new TextIndex();
		Map<String, Matcher> lines = new HashMap<String, Matcher>();
		for (String line : intentList.split("\n"))
		{
			Matcher matcher = Pattern.compile("domain:(.*?), intent: (.*?), entities: (.*)").matcher(line);
			if (matcher.matches())
			{
				intents.put(matcher.group(2), matcher.group(2).replace('_', ' '));
				lines.put(matcher.group(2), matcher);
			}
		}
		String intent = intents.nearest(input);
		if (intent == null)
		{
			return new JSONObject().put("Root", new JSONObject().put("Errors", new JSONArray().put(new JSONObject().put("error", new JSONObject().put("message", "No intent found for: " + input)))));
		}
		JSONArray entities = new JSONArray();
		Matcher entityNames = Pattern.compile("'(.*?)'").matcher(lines.get(intent).group(3));
		while (entityNames.find())
		{
			String type = entityNames.group(1);
			Matcher value = Pattern.compile("DATE_RANGE".equalsIgnoreCase(type) ? "(?i)\\bfrom (\\S+) to (\\S+)" : "(?i)\\b" + Pattern.quote(type) + " (\\S+)").matcher(input);
			if (value.find())
			{
				entities.put(new JSONObject().put("type", type).put("value", value.groupCount() > 1 ? new JSONObject().put("from", value.group(1)).put("to", value.group(2)) : value.group(1)));
			}
		}
		return new JSONObject().put("intent", intent).put("domain", lines.get(intent).group(1)).put("entities", entities);
	}

	private static JSONObject extracted(JSONObject result)
	{
		return new JSONObject().put("status", 1).put("result", result);
	}

	/**
	 * The rows of a text that hold commas, as CSV.
	 */
	private static String layout(String text)
	{
		return Arrays.stream(text.split("\\r?\\n")).filter(line -> line.contains(",")).collect(Collectors.joining("\n"));
	}
}
