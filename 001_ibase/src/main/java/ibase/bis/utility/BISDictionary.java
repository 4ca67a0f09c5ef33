package ibase.bis.utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

import ibase.ai.entityid.ItemLookUp;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * The dictionary of aliases (BIS_DICTIONARY): a PHRASE, for an entity (BIS_ENTITY_ID) and a scope
 * (PHRASE_SCOPE), means RES_VALUE; rows of no user hold for every user.
 */
public class BISDictionary
{
	/**
	 * The aliases of the user: "phrase[_entity][_scope]" → value.
	 */
	public JSONObject getProductIdentificationAlias(UserInfoBean userInfo) throws ITMException
	{
		JSONObject aliasMap = new JSONObject();
		// Rows of no user sort first, so a user's own row with the same key overwrites the shared
		// one in the map.
		String sql = "SELECT PHRASE, BIS_ENTITY_ID, PHRASE_SCOPE, RES_VALUE FROM BIS_DICTIONARY WHERE USER_ID IS NULL OR USER_ID = ? ORDER BY USER_ID NULLS FIRST";
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			pstmt.setString(1, userInfo.getLoginCode());
			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
				{
					String key = rs.getString("PHRASE");
					for (String part : new String[] { rs.getString("BIS_ENTITY_ID"), rs.getString("PHRASE_SCOPE") })
					{
						// Empty parts are skipped: phrase "ace" with entity "ITEM" gives
						// "ace_ITEM", and with scope "S1" as well, "ace_ITEM_S1".
						key += E12GenericUtility.checkNull(part).isEmpty() ? "" : "_" + part;
					}
					aliasMap.put(key, E12GenericUtility.checkNull(rs.getString("RES_VALUE")));
				}
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		return aliasMap;
	}

	/**
	 * The alias of a phrase, the most specific first; the phrase itself when it has none.
	 */
	public String getValueForAlias(JSONObject aliasMap, String phrase, String bisEntityID, String applScope)
	{
		return new ItemLookUp().getValueForAlias(aliasMap, phrase, bisEntityID, applScope);
	}

	/**
	 * Writes a dictionary row (keys PHRASE, RES_VALUE, PHRASE_SCOPE, RES_TYPE, USER_ID,
	 * BIS_ENTITY_ID): the row of the same phrase, scope, entity and user gets the new value, or a
	 * new row is added. conn is the caller's connection, or null for one of its own.
	 */
	public void InsertOrUpdateBISDictionary(JSONObject row, Connection conn, UserInfoBean userInfo) throws ITMException
	{
		// The order serves both statements: the two SET values, then the four WHERE columns. The
		// INSERT lists its columns in the same order.
		String[] values = { row.optString("RES_VALUE"), row.optString("RES_TYPE"), row.optString("PHRASE"), row.optString("PHRASE_SCOPE"), row.optString("BIS_ENTITY_ID"), row.optString("USER_ID") };
		// NVL to ' ' lets a null scope, entity or user match a stored null.
		String update = "UPDATE BIS_DICTIONARY SET RES_VALUE = ?, RES_TYPE = ? WHERE PHRASE = ? AND NVL(PHRASE_SCOPE, ' ') = NVL(?, ' ') AND NVL(BIS_ENTITY_ID, ' ') = NVL(?, ' ') AND NVL(USER_ID, ' ') = NVL(?, ' ')";
		String insert = "INSERT INTO BIS_DICTIONARY (RES_VALUE, RES_TYPE, PHRASE, PHRASE_SCOPE, BIS_ENTITY_ID, USER_ID) VALUES (?, ?, ?, ?, ?, ?)";
		Connection dictConn = conn;
		try
		{
			dictConn = conn == null ? new ConnDriver().getConnectDB(userInfo.getTransDB()) : conn;
			// The update runs first; the insert runs only when the update changed no row.
			for (String sql : new String[] { update, insert })
			{
				try (PreparedStatement pstmt = dictConn.prepareStatement(sql))
				{
					for (int ctr = 0; ctr < values.length; ctr++)
					{
						// Empty values are bound as null, which the NVL matching above relies on.
						pstmt.setString(ctr + 1, values[ctr].isEmpty() ? null : values[ctr]);
					}
					if (pstmt.executeUpdate() > 0)
					{
						break;
					}
				}
			}
			// Only a connection opened here is committed and closed. The caller's connection is
			// left open and uncommitted.
			if (conn == null)
			{
				dictConn.commit();
				dictConn.close();
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, null, "BISDictionary.InsertOrUpdateBISDictionary() : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
	}
}
