package ibase.webitm.ejb;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.json.JSONArray;

import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * The pop-up lists of objects' fields: POPHELP holds, per object window (MOD_NAME, w_<objName>) and
 * field, the SQL (SQL_STR) that lists the field's values, its ? filled with the arguments given.
 */
public class PopUpEJB
{
	/**
	 * Keyed as lower-case "w_order~cust_code": window, tilde, field.
	 */
	private HashMap<String, String> popUpSqlMap = new HashMap<String, String>();
	private String transDB = "";

	/**
	 * Reads the pop-up definitions of the data source.
	 */
	public void createPopUpList(String transDB, UserInfoBean userInfo) throws ITMException
	{
		// Pop-up queries run on this data source; createPopUpList must come before the getters, or
		// the map is empty and every lookup throws.
		this.transDB = transDB;
		try (Connection conn = new ConnDriver().getConnectDB(transDB);
			PreparedStatement pstmt = conn.prepareStatement("SELECT MOD_NAME, FIELD_NAME, SQL_STR FROM POPHELP");
			ResultSet rs = pstmt.executeQuery())
		{
			while (rs.next())
			{
				// A later row with the same window and field replaces the earlier one; a null
				// MOD_NAME or FIELD_NAME fails the whole load.
				popUpSqlMap.put(rs.getString("MOD_NAME").toLowerCase() + "~" + rs.getString("FIELD_NAME").toLowerCase(), rs.getString("SQL_STR"));
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/**
	 * The pop-up list as <Root><Detail><COLUMN>value</COLUMN>...</Detail>...</Root>.
	 */
	public String getPopUpValues(String objName, String formNo, String fieldName, String[] params, String userInfoXml, String isFilter) throws RemoteException, ITMException
	{
		JSONArray rows = getPopUpRows(objName, fieldName, params);
		StringBuilder popUpXml = new StringBuilder("<Root>");
		for (int ctr = 0; ctr < rows.length(); ctr++)
		{
			popUpXml.append("<Detail>");
			// Column order follows the JSONObject's key set, which org.json does not keep in
			// select-list order.
			for (String column : rows.getJSONObject(ctr).keySet())
			{
				popUpXml.append("<").append(column).append("><![CDATA[").append(rows.getJSONObject(ctr).getString(column)).append("]]></").append(column).append(">");
			}
			popUpXml.append("</Detail>");
		}
		return popUpXml.append("</Root>").toString();
	}

	/**
	 * The pop-up list as a JSON array of row objects.
	 */
	public String getPopUpJSONValues(String objName, String formNo, String fieldName, String[] params, String userInfoXml, String isFilter) throws RemoteException, ITMException
	{
		return getPopUpRows(objName, fieldName, params).toString();
	}

	private JSONArray getPopUpRows(String objName, String fieldName, String[] params) throws ITMException
	{
		// "w_" is added here, so callers pass the bare object name; lower-casing makes the lookup
		// ignore case.
		String sql = popUpSqlMap.get(("w_" + objName + "~" + fieldName).toLowerCase());
		if (sql == null)
		{
			throw new ITMException(new IllegalArgumentException("No pop-up help for [" + objName + "." + fieldName + "]"));
		}
		return new CommonDBAccessEJB().getSQLResultJSONData(sql, transDB, params);
	}
}
