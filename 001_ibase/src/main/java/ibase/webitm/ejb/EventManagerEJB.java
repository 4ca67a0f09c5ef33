/*
 * Looks up an object's event in SYSTEM_EVENTS and runs the component that the event names, by
 * reflection. isEventExist and isEventFound only test whether the row is there, through
 * DBAccessEJB. Both executeSystemEvent overloads and executeSystemEventByServiceCode go through
 * runEvent, and runEvent reads the component, the service's method and the data source in a single
 * query. The action given to setAction is appended to the parameters of every call. The user given
 * to setUserInfo is used by the executeSystemEvent overload that takes no UserInfoBean, and
 * cleared by remove.
 */
package ibase.webitm.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.Stateless;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Runs the system events of objects: SYSTEM_EVENTS (OBJ_NAME, EVENT_CODE) names the component
 * (COMP_TYPE, COMP_NAME) and its service, SYSTEM_EVENT_SERVICES the service's METHOD_NAME. A JB
 * component is made by class name and called as method(transDom, detailDom, xtraParams), the
 * xtraParams carrying the domId and the action; its answer is returned. No event: "".
 */
@Stateless
public class EventManagerEJB
{
	/**
	 * Used only by the executeSystemEvent overload that has no UserInfoBean parameter, so
	 * setUserInfo must come before that call.
	 */
	private UserInfoBean userInfo = null;
	/**
	 * Sent to every invoked component as the "action" entry of its parameters, until setAction
	 * changes it.
	 */
	private String action = "";

	public void setUserInfo(UserInfoBean userInfo)
	{
		this.userInfo = userInfo;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	/**
	 * True when SYSTEM_EVENTS has the object's event.
	 */
	public boolean isEventExist(String objName, String eventCode, UserInfoBean userInfo) throws ITMException
	{
		// Quotes are doubled so that a name with an apostrophe stays inside the SQL literal; for
		// example O'Neil becomes 'O''Neil'.
		String condition = "OBJ_NAME = '" + objName.replace("'", "''") + "' AND EVENT_CODE = '" + eventCode.replace("'", "''") + "'";
		return !new DBAccessEJB().getDBColumnValue("SYSTEM_EVENTS", "COMP_TYPE", condition, userInfo.getTransDB()).isEmpty();
	}

	public String executeSystemEvent(String objName, String eventCode, String objContext, String transDom, String detailDom, String xtraParams, String domId) throws ITMException
	{
		return executeSystemEvent(objName, eventCode, objContext, transDom, detailDom, xtraParams, domId, userInfo);
	}

	public String executeSystemEvent(String objName, String eventCode, String objContext, String transDom, String detailDom, String xtraParams, String domId, UserInfoBean userInfo) throws ITMException
	{
		return runEvent(objName, eventCode, null, transDom, detailDom, xtraParams, domId, userInfo);
	}

	/**
	 * True when SYSTEM_EVENTS has the object's event for that service.
	 */
	public boolean isEventFound(String objName, String eventCode, String serviceCode, UserInfoBean userInfo) throws ITMException
	{
		// Same as isEventExist, with the service code added to the condition and quoted the same
		// way.
		String condition = "OBJ_NAME = '" + objName.replace("'", "''") + "' AND EVENT_CODE = '" + eventCode.replace("'", "''") + "' AND SERVICE_CODE = '" + serviceCode.replace("'", "''") + "'";
		return !new DBAccessEJB().getDBColumnValue("SYSTEM_EVENTS", "COMP_TYPE", condition, userInfo.getTransDB()).isEmpty();
	}

	/**
	 * Runs the object's event of that service, as executeSystemEvent does.
	 */
	public String executeSystemEventByServiceCode(String objName, String eventCode, String eventContext, String serviceCode, String transDom, String detailDom, String xtraParams,
		String domId, UserInfoBean userInfo) throws ITMException
	{
		return runEvent(objName, eventCode, serviceCode, transDom, detailDom, xtraParams, domId, userInfo);
	}

	/**
	 * Both executeSystemEvent overloads pass a null serviceCode, so they match the event whatever
	 * its service; executeSystemEventByServiceCode passes its own code.
	 */
	private String runEvent(String objName, String eventCode, String serviceCode, String transDom, String detailDom, String xtraParams, String domId, UserInfoBean userInfo) throws ITMException
	{
		// The CAST gives the third parameter a type, so that a null service code makes the first
		// branch true and turns the filter off. The LEFT JOIN keeps an event whose service has no
		// SYSTEM_EVENT_SERVICES row; METHOD_NAME is then null.
		String sql = "SELECT E.COMP_TYPE, E.COMP_NAME, S.METHOD_NAME FROM SYSTEM_EVENTS E LEFT JOIN SYSTEM_EVENT_SERVICES S ON S.SERVICE_CODE = E.SERVICE_CODE "
			+ "WHERE E.OBJ_NAME = ? AND E.EVENT_CODE = ? AND (CAST(? AS VARCHAR2(100)) IS NULL OR E.SERVICE_CODE = ?)";
		// With no user, or a user with no transDB, the query runs on the "DEFAULT" data source.
		String transDB = userInfo == null ? "" : E12GenericUtility.checkNull(userInfo.getTransDB());
		try (Connection conn = new ConnDriver().getConnectDB(transDB.isEmpty() ? "DEFAULT" : transDB);
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			pstmt.setString(1, objName);
			pstmt.setString(2, eventCode);
			// Parameters 3 and 4 both carry the service code: once for the null test and once for
			// the match.
			pstmt.setString(3, serviceCode);
			pstmt.setString(4, serviceCode);
			try (ResultSet rs = pstmt.executeQuery())
			{
				// Only the first matching row is used, and no row gives "" instead of an error.
				if (!rs.next())
				{
					return "";
				}
				// Only components of type JB are run; any other type raises
				// IllegalArgumentException, which the catch below wraps in an ITMException.
				if (!"JB".equalsIgnoreCase(rs.getString("COMP_TYPE")))
				{
					throw new IllegalArgumentException("Component type [" + rs.getString("COMP_TYPE") + "] of event [" + eventCode + "] is not supported");
				}
				// A new instance is made on each call, loaded through the thread's context class
				// loader and built with its no-argument constructor.
				Object component = Class.forName(rs.getString("COMP_NAME").trim(), true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
				if (component instanceof ActionHandlerEJB)
				{
					((ActionHandlerEJB) component).setUserInfo(userInfo);
				}
				// The method must be public and take three Strings; otherwise getMethod throws,
				// and the failure reaches the caller as an ITMException.
				String methodName = E12GenericUtility.checkNull(rs.getString("METHOD_NAME"));
				// For example, xtraParams "a=1", domId "2" and action "save" give
				// "a=1~~domId=2~~action=save".
				String eventParams = E12GenericUtility.checkNull(xtraParams) + "~~domId=" + E12GenericUtility.checkNull(domId) + "~~action=" + action;
				BaseLogger.log("3", userInfo, null, "EventManagerEJB.executeSystemEvent() [" + objName + "] [" + eventCode + "] calls [" + rs.getString("COMP_NAME") + "." + methodName + "]");
				// The cast needs the method to return a String. An exception thrown inside the
				// method arrives as an InvocationTargetException and is wrapped below.
				return (String) component.getClass().getMethod(methodName, String.class, String.class, String.class).invoke(component, transDom, detailDom, eventParams);
			}
		}
		catch (ITMException e)
		{
			// ITMException is rethrown as it is, so that it is not wrapped a second time.
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure is logged at level "0" with its stack trace before it is wrapped.
			BaseLogger.log("0", userInfo, null, "EventManagerEJB.executeSystemEvent() : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
	}

	/**
	 * Clears only the user; the action stays as it was set.
	 */
	public void remove()
	{
		userInfo = null;
	}
}
