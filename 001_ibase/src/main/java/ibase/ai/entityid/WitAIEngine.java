package ibase.ai.entityid;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

/**
 * Finds item codes through Wit.ai (WIT_API): the engine learns the description of each active ITEM
 * as an utterance whose item_code entity is the item's code, then each extracted line's
 * description is sent as a message.
 */
public class WitAIEngine extends NluAIEngine
{
	/**
	 * {"result":{"itemCodeList":{line: item code}}} for the lines of the extracted data.
	 */
	@Override
	public String getItemCodeList(String extractedData, UserInfoBean userInfo)
	{
		// Wrapped as result.itemCodeList, unlike RasaAIEngine's bare object.
		return new JSONObject().put("result", new JSONObject().put("itemCodeList", findItemCodes(extractedData, userInfo))).toString();
	}

	@Override
	protected String train(JSONArray examples) throws Exception
	{
		return post(CommonConstants.getSetting("WIT_API") + "/utterances", examples.toString());
	}

	@Override
	protected String findItemCode(String text) throws Exception
	{
		// The description is URL-encoded as UTF-8 so that spaces and symbols survive in the query
		// string.
		String url = CommonConstants.getSetting("WIT_API") + "/message?q=" + URLEncoder.encode(text, StandardCharsets.UTF_8);
		// The key "item_code:item_code" must match the entity name that example() writes. A reply
		// without "entities" throws.
		JSONArray found = new JSONObject(get(url)).getJSONObject("entities").optJSONArray("item_code:item_code");
		// Only the first match is used.
		return found == null ? "" : found.getJSONObject(0).optString("value");
	}

	@Override
	protected JSONObject example(String text, String itemCode)
	{
		// body is the whole text, so the entity spans the full description.
		return new JSONObject().put("text", text).put("intent", "item_lookup").put("entities", new JSONArray().put(new JSONObject().put("entity", "item_code:item_code").put("body", text).put("value", itemCode)));
	}
}
