package ibase.ai.entityid;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Base of the engines that find item codes in text: trained with the descriptions of the active
 * ITEM rows, then asked for the item code of each extracted line's description (extract_descr).
 * The last request and answer are kept for the process trail.
 */
public abstract class NluAIEngine implements AIEngine
{
	/**
	 * Replaced, not cleared, by each findItemCodes call, so a trail fetched earlier keeps the run
	 * it was taken from.
	 */
	private JSONObject procTrailObj = new JSONObject();

	/**
	 * Teaches the engine the items of the user's database; answers the engine's reply, or the error.
	 */
	@Override
	public String trainEngin(String siteCode, UserInfoBean userInfo)
	{
		JSONArray examples = new JSONArray();
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			PreparedStatement pstmt = conn.prepareStatement("SELECT ITEM_CODE, DESCR FROM ITEM WHERE ACTIVE = ?"))
		{
			// Only rows whose ACTIVE is "Y" become training examples.
			pstmt.setString(1, "Y");
			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
				{
					examples.put(example(E12GenericUtility.checkNull(rs.getString("DESCR")), rs.getString("ITEM_CODE")));
				}
			}
			// Training is sent once, after all rows are read. A failed query or request is logged,
			// and its message is returned in place of the engine's reply.
			return train(examples);
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, null, getClass().getSimpleName() + ".trainEngin() : " + e);
			return e.getMessage();
		}
	}

	public JSONObject getProcTrailObj()
	{
		return procTrailObj;
	}

	/**
	 * {line: item code} for the lines of the extracted data that the engine knows.
	 */
	protected JSONObject findItemCodes(String extractedData, UserInfoBean userInfo)
	{
		JSONObject texts = new JSONObject(), itemCodeList = new JSONObject();
		// The trail holds the same two objects that the loop fills, so it shows every line sent
		// and every code found, even when a later line fails.
		procTrailObj = new JSONObject().put("REQUEST_PARAM", texts).put("RESPONSE_DATA", itemCodeList);
		try
		{
			// Without "lines" the result is empty. Each key is the line's index as text, e.g. "0",
			// "1".
			JSONArray lines = new JSONObject(extractedData).optJSONArray("lines");
			for (int line = 0; lines != null && line < lines.length(); line++)
			{
				String text = lines.getJSONObject(line).optString("extract_descr");
				texts.put(String.valueOf(line), text);
				String itemCode = findItemCode(text);
				// A line with no code is left out of the result but stays in REQUEST_PARAM.
				if (!itemCode.isEmpty())
				{
					itemCodeList.put(String.valueOf(line), itemCode);
				}
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, null, getClass().getSimpleName() + ".getItemCodeList() : " + e);
			// On failure the codes found so far are still returned, and ERROR_INFO marks the
			// trail.
			procTrailObj.put("ERROR_INFO", e.toString());
		}
		return itemCodeList;
	}

	protected abstract String train(JSONArray examples) throws Exception;

	protected abstract String findItemCode(String text) throws Exception;

	/**
	 * One training example: the text, and the item code as its item_code entity.
	 */
	protected abstract JSONObject example(String text, String itemCode);

	protected String post(String url, String body) throws ITMException
	{
		return new String(E12GenericUtility.makeRequest(url, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), 0, null, "application/json"), StandardCharsets.UTF_8);
	}

	protected String get(String url) throws ITMException
	{
		return new String(E12GenericUtility.makeRequest(url, null, 0, null), StandardCharsets.UTF_8);
	}
}
