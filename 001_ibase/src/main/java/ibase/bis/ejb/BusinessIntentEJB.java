package ibase.bis.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * The business intents that the assistant knows (BIS_INTENT, with their arguments BIS_INTENT_ARGS)
 * and how their entity types are looked up (BIS_ENTITY).
 */
public class BusinessIntentEJB
{
	/**
	 * getIntents reads this user's database, so setUserInfo must be called first; the other
	 * methods take their own userInfo.
	 */
	private UserInfoBean userInfo = null;

	public void setUserInfo(UserInfoBean userInfo)
	{
		this.userInfo = userInfo;
	}

	/**
	 * The intents of an application, or of all for null, as a JSON array of {BIS_INTENT_ID,
	 * APPLICATION, APPL_DESCR, INTENT_ARGS:[{ENTITY_ID, ARG_SOURCE}]}.
	 */
	public String getIntents(String application) throws ITMException
	{
		JSONArray intents = new JSONArray();
		String sql = "SELECT I.BIS_INTENT_ID, I.APPLICATION, I.APPL_DESCR, A.ENTITY_ID, A.ARG_SOURCE FROM BIS_INTENT I LEFT JOIN BIS_INTENT_ARGS A ON A.BIS_INTENT_ID = I.BIS_INTENT_ID"
			+ " WHERE I.APPLICATION = NVL(?, I.APPLICATION) ORDER BY I.BIS_INTENT_ID, A.SEQ_NO";
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			pstmt.setString(1, application);
			try (ResultSet rs = pstmt.executeQuery())
			{
				// Rows come grouped by intent id, in SEQ_NO order, so a new id starts a new
				// intent. The empty start object makes the first row always start one.
				JSONObject intent = new JSONObject();
				while (rs.next())
				{
					if (!rs.getString("BIS_INTENT_ID").equals(intent.optString("BIS_INTENT_ID")))
					{
						intent = new JSONObject().put("BIS_INTENT_ID", rs.getString("BIS_INTENT_ID")).put("APPLICATION", rs.getString("APPLICATION"))
							.put("APPL_DESCR", E12GenericUtility.checkNull(rs.getString("APPL_DESCR"))).put("INTENT_ARGS", new JSONArray());
						intents.put(intent);
					}
					// The LEFT JOIN gives one row with null ENTITY_ID for an intent without
					// arguments, which keeps an empty INTENT_ARGS.
					if (rs.getString("ENTITY_ID") != null)
					{
						intent.getJSONArray("INTENT_ARGS").put(new JSONObject().put("ENTITY_ID", rs.getString("ENTITY_ID")).put("ARG_SOURCE", E12GenericUtility.checkNull(rs.getString("ARG_SOURCE"))));
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		return intents.toString();
	}

	/**
	 * "Y" when values of the entity type are looked up in the vector index, else "N".
	 */
	public String isVectorLookupEnabled(String entityType, UserInfoBean userInfo) throws ITMException
	{
		// "Y" in any case counts; anything else, including null, answers "N".
		return "Y".equalsIgnoreCase(getEntityColumn("VECTOR_LOOKUP", entityType, userInfo)) ? "Y" : "N";
	}

	/**
	 * The lookup parameter that the vector index uses for the entity type; "" for none.
	 */
	public String isLookupMethod(String entityType, UserInfoBean userInfo) throws ITMException
	{
		return getEntityColumn("LOOKUP_METHOD", entityType, userInfo);
	}

	private String getEntityColumn(String column, String entityType, UserInfoBean userInfo) throws ITMException
	{
		// column is placed in the SQL text; it is only ever one of the two fixed names above.
		// Entity ids are compared ignoring case.
		return new CommonDBAccessEJB().getRow(userInfo.getTransDB(), "SELECT " + column + " FROM BIS_ENTITY WHERE UPPER(ENTITY_ID) = UPPER(?)", 1, entityType)[0];
	}
}
