package ibase.webitm.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;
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
		// WHERE is prefixed here, so the condition passed in must not start with it.
		return new CommonDBAccessEJB().getDBColumnValue(tableName, columnName, "WHERE " + condition, dbName);
	}

	/**
	 * The event code of an object's action: its SERVICE_CODE; "" when the action has none.
	 */
	public String getEventCodeForObject(String objName, String actionCode, String actionTitle, UserInfoBean userInfo) throws ITMException
	{
		// Quotes are doubled so that names containing a quote stay inside the literals.
		return getDBColumnValue("OBJ_ACTIONS", "SERVICE_CODE", "OBJ_NAME = '" + objName.replace("'", "''") + "' AND ACTION_ID = '" + actionCode.replace("'", "''") + "'", userInfo.getTransDB());
	}

	/**
	 * True when the action keeps separation of duty (OBJ_ACTIONS.SEP_DUTY "Y") and the user is the
	 * one who last changed the transaction (CHG_USER of its header row).
	 */
	public boolean isSepOfDutyApplicable(String objName, String loginUser, String pkValues, String actionCode, String transDB) throws ITMException
	{
		String objCondition = "OBJ_NAME = '" + objName.replace("'", "''") + "' AND ACTION_ID = '" + actionCode.replace("'", "''") + "'";
		// SEP_DUTY is checked first, so the TRANSETUP and header lookups run only for actions that
		// keep separation of duty.
		if (!"Y".equalsIgnoreCase(getDBColumnValue("OBJ_ACTIONS", "SEP_DUTY", objCondition, transDB)))
		{
			return false;
		}
		String tranCondition = "TRAN_WINDOW = 'w_" + objName.replace("'", "''") + "'";
		String tableName = getDBColumnValue("TRANSETUP", "TABLE_NAME", tranCondition, transDB);
		String tranIdCol = getDBColumnValue("TRANSETUP", "TRAN_ID_COL", tranCondition, transDB);
		// pkValues is compared as one value of TRAN_ID_COL, and user names are compared
		// case-insensitively.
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
		// places[i] receives column i+1 of the SELECT: FORM_NO, the second column, goes to index
		// 14.
		int[] places = { 0, 14, 15, 16, 18, 32 };
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			// Forms are keyed by window name, which is "w_" + objName.
			pstmt.setString(1, "w_" + objName);
			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
				{
					// 33 slots make index 32 exist. Slots not filled below stay null.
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
	 * The object's details from its TRANSETUP row: REF_SER, BROW_DATA_DEF, KEY_FLAG (M: keys typed by
	 * the user), TAX_FORMS (the forms with tax, a comma list) and EDIT_TMPLT; null for a detail that
	 * is not set.
	 */
	public HashMap getObjDetailMap(String objName, UserInfoBean userInfo) throws ITMException
	{
		HashMap<String, Object> objDetailMap = new HashMap<String, Object>();
		String[] details = { "REF_SER", "BROW_DATA_DEF", "KEY_FLAG", "TAX_FORMS", "EDIT_TMPLT" };
		String[] values = new CommonDBAccessEJB().getRow(userInfo.getTransDB(), "SELECT " + String.join(", ", details) + " FROM TRANSETUP WHERE TRAN_WINDOW = ?", details.length, "w_" + objName);
		for (int ctr = 0; ctr < details.length; ctr++)
		{
			// An empty value is stored as null, so callers test for null rather than "".
			objDetailMap.put(details[ctr], values[ctr].isEmpty() ? null : values[ctr]);
		}
		return objDetailMap;
	}

	/**
	 * The employee's row (EMPLOYEE): column name → value; empty when there is none.
	 */
	public HashMap<String, String> getEmpInfo(String empCode, String siteCode, String transDB) throws ITMException
	{
		HashMap<String, String> empInfo = new HashMap<String, String>();
		try (Connection conn = new ConnDriver().getConnectDB(transDB);
			PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM EMPLOYEE WHERE EMP_CODE = ?"))
		{
			pstmt.setString(1, empCode);
			try (ResultSet rs = pstmt.executeQuery())
			{
				// rs.next() is called only when ctr is 1, so only the first row is read. With no
				// row the loop stops at once and the map stays empty. Three columns cost one
				// next() call.
				for (int ctr = 1; ctr <= rs.getMetaData().getColumnCount() && (ctr > 1 || rs.next()); ctr++)
				{
					empInfo.put(rs.getMetaData().getColumnName(ctr), rs.getString(ctr));
				}
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		return empInfo;
	}

	/**
	 * The object's actions that a profile may run: all of them for user level below 1, else those
	 * whose RIGHTS_CHAR is among the profile's USER_RIGHTS.RIGHTS on the object.
	 * <Actions><Action><ACTION_ID/><TITLE/><SERVICE_CODE/><RIGHTS_CHAR/></Action>...</Actions>
	 */
	public String getAllActionsString(String objName, String profileId, String userLevel, String transDB) throws ITMException
	{
		// INSTR finds RIGHTS_CHAR anywhere in RIGHTS: RIGHTS "AEV" grants RIGHTS_CHAR "E".
		String sql = "SELECT ACTION_ID, TITLE, SERVICE_CODE, RIGHTS_CHAR FROM OBJ_ACTIONS A WHERE OBJ_NAME = ? AND (? < 1 OR EXISTS (SELECT 1 FROM USER_RIGHTS R "
			+ "WHERE R.PROFILE_ID = ? AND R.OBJ_NAME = A.OBJ_NAME AND INSTR(R.RIGHTS, A.RIGHTS_CHAR) > 0)) ORDER BY ACTION_ID";
		// A null or blank level becomes 0, which is below 1 and so lists every action.
		String level = userLevel == null || userLevel.trim().isEmpty() ? "0" : userLevel.trim();
		// Parameters bind in placeholder order: OBJ_NAME, then the level for "? < 1", then
		// PROFILE_ID.
		return getRowsXML(transDB, sql, "Actions", "Action", objName, level, profileId);
	}

	/**
	 * The rows of a query as <rootTag><rowTag><COLUMN>value</COLUMN>...</rowTag>...</rootTag>.
	 */
	public String getRowsXML(String transDB, String sql, String rootTag, String rowTag, Object... params) throws ITMException
	{
		StringBuilder rowsXml = new StringBuilder("<").append(rootTag).append(">");
		try (Connection conn = new ConnDriver().getConnectDB(transDB);
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			for (int ctr = 0; ctr < params.length; ctr++)
			{
				// params must follow the order of the placeholders in sql.
				pstmt.setObject(ctr + 1, params[ctr]);
			}
			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
				{
					rowsXml.append("<").append(rowTag).append(">");
					for (int ctr = 1; ctr <= rs.getMetaData().getColumnCount(); ctr++)
					{
						String column = rs.getMetaData().getColumnName(ctr);
						// CDATA lets values carry "&" and "<" unescaped. Tag names are the column
						// names as the driver reports them.
						rowsXml.append("<").append(column).append("><![CDATA[").append(E12GenericUtility.checkNull(rs.getString(ctr))).append("]]></").append(column).append(">");
					}
					rowsXml.append("</").append(rowTag).append(">");
				}
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		return rowsXml.append("</").append(rootTag).append(">").toString();
	}
}
