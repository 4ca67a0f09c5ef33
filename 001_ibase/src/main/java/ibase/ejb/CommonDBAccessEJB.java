package ibase.ejb;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Access to the system tables on the "Driver" database: users and their sign-in.
 */
public class CommonDBAccessEJB
{
	/**
	 * Checks a user code and password against USERS.PASS_WD_SHA, the password's SHA-256 in hex.
	 * isSHA256Appld "true" means the password given is that hash already. Returns
	 * <Root><STATUS_CODE>VALID|INVALID_USR|INVALID_PWD</STATUS_CODE></Root>.
	 */
	public String authenticate(String userCode, String password, String siteCode, String authMode, String isSHA256Appld, HttpServletRequest request) throws ITMException
	{
		String statusCode = "INVALID_USR";
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement("SELECT PASS_WD_SHA FROM USERS WHERE CODE = ?"))
		{
			pstmt.setString(1, userCode);
			try (ResultSet rs = pstmt.executeQuery())
			{
				if (rs.next())
				{
					String passwordSHA = "true".equalsIgnoreCase(isSHA256Appld) ? E12GenericUtility.checkNull(password) : getSHA256(E12GenericUtility.checkNull(password));
					statusCode = passwordSHA.equalsIgnoreCase(E12GenericUtility.checkNull(rs.getString("PASS_WD_SHA"))) ? "VALID" : "INVALID_PWD";
				}
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("0", null, null, "CommonDBAccessEJB.authenticate() : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
		BaseLogger.log("2", null, null, "CommonDBAccessEJB.authenticate() userCode [" + userCode + "] status [" + statusCode + "]");
		return "<Root><STATUS_CODE>" + statusCode + "</STATUS_CODE></Root>";
	}

	/**
	 * Builds the UserInfoBean of a user from the USERS row.
	 */
	public UserInfoBean createUserInfo(String userCode) throws BaseException
	{
		UserInfoBean userInfo = new UserInfoBean();
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement("SELECT NAME, EMAIL_ID, ENTERPRISE, EMP_CODE, ENTITY_CODE, PROFILE_ID, USR_LEV, USER_LANG, USER_COUNTRY FROM USERS WHERE CODE = ?"))
		{
			pstmt.setString(1, userCode);
			try (ResultSet rs = pstmt.executeQuery())
			{
				userInfo.setPropValue("loginCode", userCode);
				userInfo.setPropValue("transDB", E12GenericUtility.checkNull(CommonConstants.getSetting("TRANS_DB")));
				userInfo.setPropValue("charEnc", CommonConstants.ENCODING);
				if (rs.next())
				{
					userInfo.setPropValue("userName", E12GenericUtility.checkNull(rs.getString("NAME")));
					userInfo.setPropValue("loginEmailId", E12GenericUtility.checkNull(rs.getString("EMAIL_ID")));
					userInfo.setPropValue("enterprise", E12GenericUtility.checkNull(rs.getString("ENTERPRISE")));
					userInfo.setPropValue("empCode", E12GenericUtility.checkNull(rs.getString("EMP_CODE")));
					userInfo.setPropValue("entityCode", E12GenericUtility.checkNull(rs.getString("ENTITY_CODE")));
					userInfo.setPropValue("profileId", E12GenericUtility.checkNull(rs.getString("PROFILE_ID")));
					userInfo.setPropValue("userLevel", E12GenericUtility.checkNull(rs.getString("USR_LEV")));
					userInfo.setPropValue("userLanguage", E12GenericUtility.checkNull(rs.getString("USER_LANG")));
					userInfo.setPropValue("userCountry", E12GenericUtility.checkNull(rs.getString("USER_COUNTRY")));
				}
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("0", null, null, "CommonDBAccessEJB.createUserInfo() : " + E12GenericUtility.getStackTrace(e));
			throw new BaseException(e);
		}
		return userInfo;
	}

	private String getSHA256(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
		{
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
