package ibase.ai.entityid;

import org.json.JSONArray;
import org.json.JSONObject;

import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

/**
 * Finds item codes through a Rasa server (RASA_API): trained with the description of each active
 * ITEM as an example whose item_code entity is the item's code, then parsing each extracted line's
 * description.
 */
public class RasaAIEngine extends NluAIEngine
{
	/**
	 * {line: item code} for the lines of the extracted data.
	 */
	@Override
	public String getItemCodeList(String extractedData, UserInfoBean userInfo)
	{
		// Returned as the bare {line: item code} object, unlike WitAIEngine, which wraps it.
		return findItemCodes(extractedData, userInfo).toString();
	}

	@Override
	protected String train(JSONArray examples) throws Exception
	{
		// The examples go under rasa_nlu_data.common_examples of a single training request.
		JSONObject trainingData = new JSONObject().put("rasa_nlu_data", new JSONObject().put("common_examples", examples));
		return post(CommonConstants.getSetting("RASA_API") + "/model/train", trainingData.toString());
	}

	@Override
	protected String findItemCode(String text) throws Exception
	{
		// A reply without "entities" throws, which findItemCodes catches, so the lines after it go
		// unread.
		JSONArray entities = new JSONObject(post(CommonConstants.getSetting("RASA_API") + "/model/parse", new JSONObject().put("text", text).toString())).getJSONArray("entities");
		for (int ctr = 0; ctr < entities.length(); ctr++)
		{
			// Only the first item_code entity counts; "" means none was found.
			if ("item_code".equals(entities.getJSONObject(ctr).optString("entity")))
			{
				return entities.getJSONObject(ctr).optString("value");
			}
		}
		return "";
	}

	@Override
	protected JSONObject example(String text, String itemCode)
	{
		// Every example has the same intent, item_lookup, so only the entity value tells items
		// apart.
		return new JSONObject().put("text", text).put("intent", "item_lookup").put("entities", new JSONArray().put(new JSONObject().put("entity", "item_code").put("value", itemCode)));
	}
}
