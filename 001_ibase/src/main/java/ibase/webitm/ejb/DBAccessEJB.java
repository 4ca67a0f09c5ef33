package ibase.webitm.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Reads of the transaction database of a given data source name: column values, and an object's
 * actions (OBJ_ACTIONS), forms (OBJ_FORMS, by window w_<objName>) and setup (TRANSETUP).
 */
public class DBAccessEJB
{
	/**
	 * The value of one column of the first row that the condition (without WHERE) selects; "" when none.
	 */
	public String getDBColumnValue(String tableName, String columnName, String condition, String dbName) throws ITMException
	{
		return new CommonDBAccessEJB().getDBColumnValue(tableName, columnName, "WHERE " + condition, dbName);
	}

	/**
	 * The event code of an object's action: its SERVICE_CODE; "" when the action has none.
	 */
	public String getEventCodeForObject(String objName, String actionCode, String actionTitle, UserInfoBean userInfo) throws ITMException
	{
		return getDBColumnValue("OBJ_ACTIONS", "SERVICE_CODE", "OBJ_NAME = '" + objName.replace("'", "''") + "' AND ACTION_ID = '" + actionCode.replace("'", "''") + "'", userInfo.getTransDB());
	}

	/**
	 * True when the action keeps separation of duty (OBJ_ACTIONS.SEP_DUTY "Y") and the user is the
	 * one who last changed the transaction (CHG_USER of its header row).
	 */
	public boolean isSepOfDutyApplicable(String objName, String loginUser, String pkValues, String actionCode, String transDB) throws ITMException
	{
		String objCondition = "OBJ_NAME = '" + objName.replace("'", "''") + "' AND ACTION_ID = '" + actionCode.replace("'", "''") + "'";
		if (!"Y".equalsIgnoreCase(getDBColumnValue("OBJ_ACTIONS", "SEP_DUTY", objCondition, transDB)))
		{
			return false;
		}
		String tranCondition = "TRAN_WINDOW = 'w_" + objName.replace("'", "''") + "'";
		String tableName = getDBColumnValue("TRANSETUP", "TABLE_NAME", tranCondition, transDB);
		String tranIdCol = getDBColumnValue("TRANSETUP", "TRAN_ID_COL", tranCondition, transDB);
		return loginUser.equalsIgnoreCase(getDBColumnValue(tableName, "CHG_USER", tranIdCol + " = '" + pkValues.replace("'", "''") + "'", transDB));
	}

	/**
	 * One list per form of the object, in form order, with the OBJ_FORMS values at the places its
	 * callers read: [0] TITLE, [14] FORM_NO, [15] SCR_TYPE, [16] FORM_TYPE, [18] PARENT_KEY_COL, [32] FORM_NAME.
	 */
	public ArrayList getObjFormsDetailList(String objName, UserInfoBean userInfo) throws ITMException
	{
		ArrayList<ArrayList<String>> formsDetailList = new ArrayList<ArrayList<String>>();
		String sql = "SELECT TITLE, FORM_NO, SCR_TYPE, FORM_TYPE, PARENT_KEY_COL, FORM_NAME FROM OBJ_FORMS WHERE WIN_NAME = ? ORDER BY FORM_NO";
		int[] places = { 0, 14, 15, 16, 18, 32 };
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			pstmt.setString(1, "w_" + objName);
			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
				{
					ArrayList<String> formDetail = new ArrayList<String>(Collections.nCopies(33, (String) null));
					for (int ctr = 0; ctr < places.length; ctr++)
					{
						formDetail.set(places[ctr], rs.getString(ctr + 1));
					}
					formsDetailList.add(formDetail);
				}
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		return formsDetailList;
	}

	/**
	 * The object's details: REF_SER, from its TRANSETUP row.
	 */
	public HashMap getObjDetailMap(String objName, UserInfoBean userInfo) throws ITMException
	{
		HashMap<String, Object> objDetailMap = new HashMap<String, Object>();
		objDetailMap.put("REF_SER", getDBColumnValue("TRANSETUP", "REF_SER", "TRAN_WINDOW = 'w_" + objName.replace("'", "''") + "'", userInfo.getTransDB()));
		return objDetailMap;
	}
}
