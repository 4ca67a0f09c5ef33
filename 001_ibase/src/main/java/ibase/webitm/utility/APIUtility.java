/*
 * Records API calls in API_CALL_LOG and reads the per-enterprise API settings. writeApiCallLog
 * inserts a row and answers its generated TRAN_ID, and updateApiCallLog takes that id to rewrite
 * the same row. Both fill their thirteen shared parameters through setLogValues, so the column
 * order of the two SQL statements must stay in step. checkDailyAPILimit counts today's rows of the
 * enterprise against the DAILY_API_LIMIT setting. getAPIKey and getAPIUrl both read through
 * getAPIRow, and each method opens and closes its own connection.
 */
package ibase.webitm.utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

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
		// An empty setting turns the limit off, so no enterprise is ever refused and the database
		// is not queried.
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
				// COUNT(*) always yields exactly one row, so the result of next() is not checked.
				rs.next();
				BaseLogger.log("3", userInfo, null, "APIUtility.checkDailyAPILimit() calls today [" + rs.getInt(1) + "] limit [" + dailyLimit + "]");
				// CALL_DATE >= TRUNC(SYSDATE) counts the rows from midnight today. With a limit of
				// "100" and 100 rows today this answers true. A non-numeric setting makes parseInt
				// throw, and the catch below wraps that error.
				return rs.getInt(1) >= Integer.parseInt(dailyLimit);
			}
		}
		catch (Exception e)
		{
			// Every failure, SQL or parsing, reaches the caller as ITMException and is not logged
			// here.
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

	/**
	 * Writes one API call to API_CALL_LOG; answers its TRAN_ID. callStatus is S, E or F.
	 */
	public String writeApiCallLog(UserInfoBean userInfo, String respData, String callStatus, String respCode, String respDescr, String reqData, String apiName, String apiUrl, String apiScope, String apiType, String refID, String refSer) throws ITMException
	{
		// TRAN_ID is not listed, so the database assigns it and it is read back as a generated
		// key. CALL_DATE comes from the database clock, not from a parameter.
		String sql = "INSERT INTO API_CALL_LOG (ENTERPRISE, USER_CODE, RESP_DATA, CALL_STATUS, RESP_CODE, RESP_DESCR, REQ_DATA, API_NAME, API_URL, API_SCOPE, API_TYPE, REF_ID, REF_SER, CALL_DATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, SYSTIMESTAMP)";
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
		{
			// The twelve values fill parameters 3 to 14 in this order, after enterprise and login
			// code, and must match the column list above.
			setLogValues(pstmt, userInfo, respData, callStatus, respCode, respDescr, reqData, apiName, apiUrl, apiScope, apiType, refID, refSer);
			pstmt.executeUpdate();
			// The commit happens before the key is read, so the row is persisted even if reading
			// the key then fails.
			conn.commit();
			try (ResultSet rs = pstmt.getGeneratedKeys())
			{
				rs.next();
				// The first column of the generated keys is taken as the TRAN_ID that
				// updateApiCallLog later expects.
				return rs.getString(1);
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, null, "APIUtility.writeApiCallLog() : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
	}

	/**
	 * Rewrites the API_CALL_LOG row apiLogTranId with the outcome of the call.
	 */
	public void updateApiCallLog(UserInfoBean userInfo, String respData, String callStatus, String respCode, String respDescr, String reqData, String apiName, String apiUrl, String apiScope, String apiType, String refID, String refSer, String apiLogTranId) throws ITMException
	{
		// Every logged column is overwritten, not only the outcome, and CALL_DATE is reset to the
		// time of the update.
		String sql = "UPDATE API_CALL_LOG SET ENTERPRISE = ?, USER_CODE = ?, RESP_DATA = ?, CALL_STATUS = ?, RESP_CODE = ?, RESP_DESCR = ?, REQ_DATA = ?, API_NAME = ?, API_URL = ?, API_SCOPE = ?, API_TYPE = ?, REF_ID = ?, REF_SER = ?, CALL_DATE = SYSTIMESTAMP WHERE TRAN_ID = ?";
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			setLogValues(pstmt, userInfo, respData, callStatus, respCode, respDescr, reqData, apiName, apiUrl, apiScope, apiType, refID, refSer);
			// Index 14 follows the thirteen parameters that setLogValues sets.
			pstmt.setString(14, apiLogTranId);
			// An unknown TRAN_ID updates no row and raises no error.
			pstmt.executeUpdate();
			conn.commit();
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, null, "APIUtility.updateApiCallLog() : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
	}

	/**
	 * The key of an API for the user's enterprise (ENT_EXT_API_KEY, a row of no enterprise holding
	 * for all), valid today: [API key, scope]; empty when there is none.
	 */
	public ArrayList<String> getAPIKey(UserInfoBean userInfo, String apiName) throws ITMException
	{
		// Stays empty when no row matches, so callers must check its size before reading index 0
		// or 1.
		ArrayList<String> apiKeyParams = new ArrayList<String>();
		String[] row = getAPIRow(userInfo, apiName);
		if (row != null)
		{
			apiKeyParams.add(E12GenericUtility.checkNull(row[0]));
			apiKeyParams.add(E12GenericUtility.checkNull(row[1]));
		}
		return apiKeyParams;
	}

	/**
	 * The URL of an API for the user's enterprise, as getAPIKey finds it; "" when there is none.
	 */
	public String getAPIUrl(UserInfoBean userInfo, String apiName) throws ITMException
	{
		String[] row = getAPIRow(userInfo, apiName);
		// Column 3 of the row is API_URL.
		return row == null ? "" : E12GenericUtility.checkNull(row[2]);
	}

	private String[] getAPIRow(UserInfoBean userInfo, String apiName) throws ITMException
	{
		// ORDER BY ENTERPRISE NULLS LAST puts the enterprise's own row before the shared row with
		// no enterprise, and only the first row is read. For example, rows for E1 and for NULL
		// give E1 its own row. EFF_FROM is compared with the current time, but VALID_UPTO with
		// today's midnight, so a key valid up to today works all day.
		String sql = "SELECT API_KEY, API_SCOPE, API_URL FROM ENT_EXT_API_KEY WHERE API_NAME = ? AND (ENTERPRISE = ? OR ENTERPRISE IS NULL)"
			+ " AND (EFF_FROM IS NULL OR EFF_FROM <= SYSDATE) AND (VALID_UPTO IS NULL OR VALID_UPTO >= TRUNC(SYSDATE)) ORDER BY ENTERPRISE NULLS LAST";
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			pstmt.setString(1, apiName);
			pstmt.setString(2, userInfo.getEnterprise());
			try (ResultSet rs = pstmt.executeQuery())
			{
				// Answers null when no row is valid, which both callers turn into an empty result.
				return rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3) } : null;
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/**
	 * Parameters 1 and 2 come from userInfo, and the varargs are bound from index 3 in the order
	 * given.
	 */
	private void setLogValues(PreparedStatement pstmt, UserInfoBean userInfo, String... values) throws Exception
	{
		pstmt.setString(1, userInfo.getEnterprise());
		pstmt.setString(2, userInfo.getLoginCode());
		for (int ctr = 0; ctr < values.length; ctr++)
		{
			pstmt.setString(ctr + 3, values[ctr]);
		}
	}
}
