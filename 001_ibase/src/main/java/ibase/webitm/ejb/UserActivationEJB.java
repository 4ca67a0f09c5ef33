package ibase.webitm.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;

import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Activation of users and the licensed user counts of enterprises (ENTP_USERS_LICENCE).
 */
public class UserActivationEJB
{
	/**
	 * Activates the user's USERS row (STATUS A, its ACTIVATION_CODE): answers the success XML, or
	 * the error XML (VTUSRNF) when there is no such user.
	 */
	public String activateUser(String userCode, String xtraParams, String flag, UserInfoBean userInfo, String hostName, String enterprise) throws ITMException
	{
		// Uses the "Driver" data source, not the user's transaction database.
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement("UPDATE USERS SET STATUS = 'A', ACTIVATION_CODE = ? WHERE CODE = ?"))
		{
			// The code is the SHA-256 hex of the user code followed by the enterprise: "u1" and
			// "e1" hash "u1e1"; a null enterprise adds nothing.
			pstmt.setString(1, createHashCode(userCode + E12GenericUtility.checkNull(enterprise)));
			pstmt.setString(2, userCode);
			int count = pstmt.executeUpdate();
			conn.commit();
			BaseLogger.log("2", userInfo, null, "UserActivationEJB.activateUser() [" + userCode + "] activated [" + count + "]");
			// Zero only when no USERS row has that CODE; the commit above has nothing to keep
			// then.
			if (count == 0)
			{
				return new ITMDBAccessEJB().getErrorString("", "VTUSRNF", "");
			}
			return "<Root><Success><message><![CDATA[User " + userCode + " activated]]></message></Success></Root>";
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/**
	 * The users an enterprise may have of a licence type; "0" when it has no licence.
	 */
	public String getLicUserLimitFromAUT(String userLicType, String enterprise) throws ITMException
	{
		// This condition carries its own WHERE; doubled quotes keep the values inside their
		// literals.
		String condition = "WHERE ENTERPRISE = '" + E12GenericUtility.checkNull(enterprise).replace("'", "''") + "' AND USER_LIC_TYPE = '" + E12GenericUtility.checkNull(userLicType).replace("'", "''") + "'";
		String limit = new CommonDBAccessEJB().getDBColumnValue("ENTP_USERS_LICENCE", "MAX(LIC_USERS)", condition, "Driver");
		// MAX over no rows is NULL; an empty value answers "0", so no licence means no users.
		return limit.isEmpty() ? "0" : limit;
	}

	/**
	 * The SHA-256 of the text, in hex.
	 */
	public String createHashCode(String data) throws ITMException
	{
		return E12GenericUtility.getSHA256(data);
	}
}
