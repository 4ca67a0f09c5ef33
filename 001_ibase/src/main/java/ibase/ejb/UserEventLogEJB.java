package ibase.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.ejb.Stateless;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

/**
 * The event log (USER_EVENT_LOG): one row per event that a user runs on an object, written
 * "Pending" when it starts and updated with its outcome when it ends.
 */
@Stateless
public class UserEventLogEJB implements UserEventLogEJBLocal, UserEventLogEJBRemote
{
	private static final long serialVersionUID = 1L;

	@Override
	public void setEventLog(String userId, String objName, String sessionId, String editorId, String action, String eventCode, Date startDate, Date endDate, String eventInfo, String pkValues, String status, String appType, String errMsg)
	{
		String sql = "INSERT INTO USER_EVENT_LOG (USER_ID, OBJ_NAME, SESSION_ID, EDITOR_ID, ACTION, EVENT_CODE, START_TIME, END_TIME, EVENT_INFO, PK_VALUES, STATUS, APP_TYPE, ERR_MSG) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// toTimestamp keeps a null date as SQL NULL.
		execute(sql, userId, objName, sessionId, editorId, action, eventCode, toTimestamp(startDate), toTimestamp(endDate), eventInfo, pkValues, status, appType, errMsg);
	}

	/**
	 * Writes the outcome on the event's row (the same user, object, editor, event and start, an
	 * empty value matching a NULL); an event that has no row gets one.
	 */
	public void updateEventLog(String userId, String objName, String sessionId, String editorId, String action, String eventCode, Date startDate, Date endDate, String eventInfo, String pkValues, String status, String appType, String errMsg)
	{
		// DECODE(col, ?, 1) = 1 is true when the column equals the value and also when both are
		// NULL, which "=" is not. USER_ID and START_TIME use "=", so a NULL there never matches.
		String sql = "UPDATE USER_EVENT_LOG SET END_TIME = ?, STATUS = ?, ERR_MSG = ? WHERE USER_ID = ? AND DECODE(OBJ_NAME, ?, 1) = 1 AND DECODE(EDITOR_ID, ?, 1) = 1 AND DECODE(EVENT_CODE, ?, 1) = 1 AND START_TIME = ?";
		// execute returns 0 both when no row matched and when the update failed. Either way a new
		// row is inserted.
		if (execute(sql, toTimestamp(endDate), status, errMsg, userId, objName, editorId, eventCode, toTimestamp(startDate)) == 0)
		{
			setEventLog(userId, objName, sessionId, editorId, action, eventCode, startDate, endDate, eventInfo, pkValues, status, appType, errMsg);
		}
	}

	/**
	 * The events of a user between two dates, the event code matching eventSearchCode (a LIKE
	 * pattern) or equal to eventCode, of that app type: "START_TIME~EVENT_CODE" → STATUS, oldest first.
	 */
	@Override
	public LinkedHashMap<String, String> getEventDetailMap(String siteCode, Date startDate, Date endDate, String eventSearchCode, String userId, String appCode, String appType, String eventCode) throws ITMException, Exception
	{
		LinkedHashMap<String, String> eventDetailMap = new LinkedHashMap<String, String>();
		String sql = "SELECT START_TIME, EVENT_CODE, STATUS FROM USER_EVENT_LOG WHERE USER_ID = ? AND START_TIME BETWEEN ? AND ? AND (EVENT_CODE LIKE ? OR EVENT_CODE = ?) AND APP_TYPE = ? ORDER BY START_TIME";
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			// setObject sends the dates as Timestamps. BETWEEN includes both ends.
			Object[] params = { userId, toTimestamp(startDate), toTimestamp(endDate), E12GenericUtility.checkNull(eventSearchCode), eventCode, appType };
			for (int ctr = 0; ctr < params.length; ctr++)
			{
				pstmt.setObject(ctr + 1, params[ctr]);
			}
			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
				{
					// Two events with the same start and code share a key, and the later status
					// wins. The LinkedHashMap keeps the ORDER BY order.
					eventDetailMap.put(rs.getString("START_TIME") + "~" + rs.getString("EVENT_CODE"), rs.getString("STATUS"));
				}
			}
		}
		return eventDetailMap;
	}

	/**
	 * The latest event of a user: column name → value; empty when there is none.
	 */
	@Override
	public HashMap getUserEventLogInfo(String userId)
	{
		HashMap<String, String> eventLogInfo = new HashMap<String, String>();
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM USER_EVENT_LOG WHERE USER_ID = ? ORDER BY START_TIME DESC FETCH FIRST 1 ROWS ONLY"))
		{
			pstmt.setString(1, userId);
			try (ResultSet rs = pstmt.executeQuery())
			{
				ResultSetMetaData metaData = rs.getMetaData();
				// rs.next() is evaluated only while ctr is 1, so the single row is fetched once.
				// With no row the loop stops and the map stays empty.
				for (int ctr = 1; ctr <= metaData.getColumnCount() && (ctr > 1 || rs.next()); ctr++)
				{
					eventLogInfo.put(metaData.getColumnName(ctr), rs.getString(ctr));
				}
			}
		}
		catch (Exception e)
		{
			// A failure is logged, and the map is returned empty or partly filled.
			BaseLogger.log("0", null, null, "UserEventLogEJB.getUserEventLogInfo() : " + E12GenericUtility.getStackTrace(e));
		}
		return eventLogInfo;
	}

	/**
	 * The description of an event code (SYSTEM_EVENTS.DESCR); the code itself when it has none.
	 */
	@Override
	public String getEventDescr(String eventCode, String langCode) throws ITMException
	{
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement("SELECT MAX(DESCR) FROM SYSTEM_EVENTS WHERE EVENT_CODE = ?"))
		{
			pstmt.setString(1, eventCode);
			try (ResultSet rs = pstmt.executeQuery())
			{
				// MAX always gives one row, so the result of next() needs no check. The value is
				// NULL when no row or no DESCR exists.
				rs.next();
				return rs.getString(1) == null ? eventCode : rs.getString(1);
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	private Timestamp toTimestamp(Date date)
	{
		return date == null ? null : new Timestamp(date.getTime());
	}

	private int execute(String sql, Object... params)
	{
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			for (int ctr = 0; ctr < params.length; ctr++)
			{
				pstmt.setObject(ctr + 1, params[ctr]);
			}
			int count = pstmt.executeUpdate();
			conn.commit();
			return count;
		}
		catch (Exception e)
		{
			BaseLogger.log("0", null, null, "UserEventLogEJB.execute() : " + E12GenericUtility.getStackTrace(e));
			// Returning 0 makes a failure look like "no row updated" to updateEventLog.
			return 0;
		}
	}
}
