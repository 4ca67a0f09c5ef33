package ibase.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;

import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

/**
 * The activity of one user (USER_ACTIVITY), per session and editor.
 */
public class EventLogInfoBean
{
	/**
	 * Every delete is limited to this user's rows.
	 */
	private String userCode;

	public EventLogInfoBean(String userCode)
	{
		this.userCode = userCode;
	}

	/**
	 * Removes the activity of the user's session, when it ends.
	 */
	public void removeSessionActivity(String sessionId) throws ITMException
	{
		// Session removal always uses the "Driver" database, while editor removal uses the one
		// passed in.
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement("DELETE FROM USER_ACTIVITY WHERE USER_CODE = ? AND SESSION_ID = ?"))
		{
			pstmt.setString(1, userCode);
			pstmt.setString(2, sessionId);
			pstmt.executeUpdate();
			// Deleting no rows is not an error. Any failure, including getting no connection,
			// becomes an ITMException.
			conn.commit();
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/**
	 * Removes the activity of one editor of the user's session on an object.
	 */
	public void removeEditorActivity(String objName, String sessionId, String editorId, String transDB) throws ITMException
	{
		try (Connection conn = new ConnDriver().getConnectDB(transDB);
			PreparedStatement pstmt = conn.prepareStatement("DELETE FROM USER_ACTIVITY WHERE USER_CODE = ? AND SESSION_ID = ? AND OBJ_NAME = ? AND EDITOR_ID = ?"))
		{
			// The order must match the placeholders: user, session, object, editor.
			String[] values = { userCode, sessionId, objName, editorId };
			for (int ctr = 0; ctr < values.length; ctr++)
			{
				pstmt.setString(ctr + 1, values[ctr]);
			}
			pstmt.executeUpdate();
			conn.commit();
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}
}
