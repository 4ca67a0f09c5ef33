/*
 * Records the actions users take on transactions in AUDIT_TRAIL and later stores each action's
 * outcome. Before writing, it checks the object's TRANSETUP row for its audit option. The id that
 * saveActionPerformedInAudit returns is the key that updateAuditResponse takes to update the same
 * row. Both writes open their own connection to the user's transaction database and commit before
 * it closes.
 */
package ibase.webitm.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * The audit trail of actions on transactions (AUDIT_TRAIL), kept for the objects whose
 * TRANSETUP.AUDIT_TRAIL_OPT is "Y".
 */
public class AuditTrailExtEJB
{
	public String getAuditTrailOpt(String objName, UserInfoBean userInfo) throws ITMException
	{
		// The object's window is matched as "w_" plus its name, and quotes are doubled so a name
		// like o'x stays inside the literal.
		return new DBAccessEJB().getDBColumnValue("TRANSETUP", "AUDIT_TRAIL_OPT", "TRAN_WINDOW = 'w_" + objName.replace("'", "''") + "'", userInfo.getTransDB());
	}

	/**
	 * Writes the action on the transaction; answers the audit id, "" when the object keeps no audit.
	 */
	public String saveActionPerformedInAudit(String objName, String tranId, String actionType, String actionTitle, String loginCode, String chgTerm, UserInfoBean userInfo) throws ITMException
	{
		// Only "Y", in either case, turns the audit on; any other value, including none, skips the
		// insert.
		if (!"Y".equalsIgnoreCase(getAuditTrailOpt(objName, userInfo)))
		{
			return "";
		}
		// CHG_DATE is taken from the database clock, not the server's.
		String sql = "INSERT INTO AUDIT_TRAIL (OBJ_NAME, TRAN_ID, ACTION_TYPE, ACTION_TITLE, CHG_USER, CHG_TERM, CHG_DATE) VALUES (?, ?, ?, ?, ?, ?, SYSTIMESTAMP)";
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
		{
			String[] values = { objName, tranId, actionType, actionTitle, loginCode, chgTerm };
			// The values are bound in the order of the placeholders, so index ctr fills
			// placeholder ctr+1.
			for (int ctr = 0; ctr < values.length; ctr++)
			{
				pstmt.setString(ctr + 1, values[ctr]);
			}
			pstmt.executeUpdate();
			conn.commit();
			try (ResultSet rs = pstmt.getGeneratedKeys())
			{
				rs.next();
				// The first generated key is the new row's audit id, returned as a string.
				return rs.getString(1);
			}
		}
		catch (Exception e)
		{
			// The stack trace is logged before the failure is rethrown as an ITMException.
			BaseLogger.log("0", userInfo, null, "AuditTrailExtEJB.saveActionPerformedInAudit() : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
	}

	/**
	 * Writes the outcome of the audited action.
	 */
	public void updateAuditResponse(String auditTranId, String status, String response, UserInfoBean userInfo) throws ITMException
	{
		// The row is found by its audit id; an id that matches no row updates nothing and raises
		// no error.
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			PreparedStatement pstmt = conn.prepareStatement("UPDATE AUDIT_TRAIL SET STATUS = ?, RESPONSE = ? WHERE AUDIT_ID = ?"))
		{
			pstmt.setString(1, status);
			pstmt.setString(2, response);
			pstmt.setString(3, auditTranId);
			pstmt.executeUpdate();
			conn.commit();
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}
}
