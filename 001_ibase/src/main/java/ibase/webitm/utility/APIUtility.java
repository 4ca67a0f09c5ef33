package ibase.webitm.utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.CryptographyUtil;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

/**
 * The API calls of an enterprise: their log (API_CALL_LOG) and the daily limit (DAILY_API_LIMIT).
 */
public class APIUtility
{
	/**
	 * True when the user's enterprise has made DAILY_API_LIMIT API calls today.
	 */
	public boolean checkDailyAPILimit(UserInfoBean userInfo) throws ITMException
	{
		String dailyLimit = E12GenericUtility.checkNull(CommonConstants.getSetting("DAILY_API_LIMIT"));
		if (dailyLimit.isEmpty())
		{
			return false;
		}
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement("SELECT COUNT(*) FROM API_CALL_LOG WHERE ENTERPRISE = ? AND CALL_DATE >= TRUNC(SYSDATE)"))
		{
			pstmt.setString(1, userInfo.getEnterprise());
			try (ResultSet rs = pstmt.executeQuery())
			{
				rs.next();
				BaseLogger.log("3", userInfo, null, "APIUtility.checkDailyAPILimit() calls today [" + rs.getInt(1) + "] limit [" + dailyLimit + "]");
				return rs.getInt(1) >= Integer.parseInt(dailyLimit);
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/**
	 * The user that a JWT names, read from its claims.
	 */
	public UserInfoBean createUserInfoFromJWTToken(String jwt)
	{
		return new RestAPIServiceUtility().createUserInfo(CryptographyUtil.getJWTClaims(jwt));
	}
}
