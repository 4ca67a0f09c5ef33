package ibase.webitm.utility;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

/**
 * Reads the lines of an extracted invoice against the vector index of the item masters.
 */
public class InvoiceReader
{
	/**
	 * Looks up the description (extract_descr) of each line in the vector index (indexName, by
	 * default "import-orders") through the data extractor's VectorLookup service, and sets the id it
	 * finds as the line's vector_item_code. Answers the request sent, its key masked.
	 */
	public String pineConeVLookup(JSONArray lines, String procMethod, String apiKey, String indexName, String aiProcVariables, UserInfoBean userInfo) throws ITMException
	{
		JSONObject queryJson = new JSONObject();
		// Null lines give an empty query. The keys are the line indexes as text ("0", "1", …), and
		// the answer uses them to find the lines again.
		for (int line = 0; lines != null && line < lines.length(); line++)
		{
			queryJson.put(String.valueOf(line), lines.getJSONObject(line).optString("extract_descr"));
		}
		JSONObject configData = new JSONObject().put("index_name", indexName == null ? "import-orders" : indexName).put("pineCone_apiKey", apiKey)
			.put("queryJson", queryJson).put("enterprise", userInfo.getEnterprise()).put("entity_type", "item").put("lookup_parameter", procMethod)
			.put("ai_proc_variables", E12GenericUtility.checkNull(aiProcVariables));
		Map<String, String> service = CommonConstants.EXTRACTION_PYTHON_SERVICES.get("DATA_EXTRACTOR");
		String url = String.format("%s://%s%s/%s", service.get("PROTOCOL"), service.get("HOST"), E12GenericUtility.checkNull(service.get("PORT")), new APIUtility().getAPIUrl(userInfo, "VectorLookup"));
		JSONObject found = new JSONObject(new E12GenericUtility().callPythonService(url, configData, userInfo));
		for (String line : found.keySet())
		{
			// A line with no id in the answer gets no vector_item_code. Every key of the answer
			// must be a line index that was sent.
			String itemCode = found.getJSONObject(line).optString("id");
			if (!itemCode.isEmpty())
			{
				lines.getJSONObject(Integer.parseInt(line)).put("vector_item_code", itemCode);
			}
		}
		BaseLogger.log("3", userInfo, null, "InvoiceReader.pineConeVLookup() found [" + found + "]");
		// The key is masked in configData itself after the call, so the answered request no longer
		// holds it.
		return configData.put("pineCone_apiKey", "****").toString();
	}
}
