/*
 * Writes the pending task of a saved transaction. followUpAction removes the "objName~tranId"
 * entry stored under the key "user~…" from the context map pendingWrkflwMap. It looks up the
 * object's REF_SER in TRANSETUP and inserts a USER_TASKS row with STATUS 'P' for the user named in
 * the key. When no entry exists the method does nothing.
 */
package ibase.wrkflw;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import javax.ejb.Stateless;
import javax.servlet.ServletContext;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

/**
 * Starts the workflow of a saved transaction: takes the entry "user~id" → "objName~tranId" out of
 * the context's pendingWrkflwMap and writes the transaction's pending task (USER_TASKS, under the
 * REF_SER of the object's TRANSETUP row) for that user.
 */
@Stateless
public class E12FollowUpActionEJB
{
	public void followUpAction(String pendingWrkflwMapKey, ServletContext servletContext, UserInfoBean userInfo) throws ITMException
	{
		Map<String, String> pendingWrkflwMap = (Map<String, String>) servletContext.getAttribute("pendingWrkflwMap");
		// remove consumes the entry, so a second call with the same key finds nothing and returns
		// without writing a task.
		String pendingWrkflw = pendingWrkflwMap == null ? null : pendingWrkflwMap.remove(pendingWrkflwMapKey);
		if (pendingWrkflw == null)
		{
			return;
		}
		// The value must contain '~', for example "SORDER~S0001" splits into objName "SORDER" and
		// tranId "S0001".
		String objName = pendingWrkflw.substring(0, pendingWrkflw.indexOf("~"));
		String tranId = pendingWrkflw.substring(pendingWrkflw.indexOf("~") + 1);
		// The name is inlined in the condition, so its quotes are doubled, and "SORDER" matches
		// TRAN_WINDOW 'w_SORDER'.
		String refSer = new DBAccessEJB().getDBColumnValue("TRANSETUP", "REF_SER", "TRAN_WINDOW = 'w_" + objName.replace("'", "''") + "'", userInfo.getTransDB());
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement("INSERT INTO USER_TASKS (REF_SER, REF_ID, USER_ID, TASK_DESCR, STATUS) VALUES (?, ?, ?, ?, 'P')"))
		{
			// An object with no REF_SER is recorded under its own name instead.
			pstmt.setString(1, refSer.isEmpty() ? objName : refSer);
			pstmt.setString(2, tranId);
			// The user is the part of the key before its first '~', so "U1~42" gives "U1".
			pstmt.setString(3, pendingWrkflwMapKey.substring(0, pendingWrkflwMapKey.indexOf("~")));
			pstmt.setString(4, objName + " " + tranId);
			pstmt.executeUpdate();
			conn.commit();
			BaseLogger.log("2", userInfo, null, "E12FollowUpActionEJB.followUpAction() task of [" + objName + "] [" + tranId + "]");
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, null, "E12FollowUpActionEJB.followUpAction() : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
	}
}
