package ibase.ejb;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import ibase.bean.ExtAuthApplicationBean;
import ibase.bean.ExtAuthRespBean;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Access to the system tables on the "Driver" database: users, their sign-in and the external
 * applications.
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
		// An unknown code makes getRow return "" in every column, so user[0] is empty and the
		// status stays INVALID_USR.
		String[] user = getRow("Driver", "SELECT CODE, PASS_WD_SHA FROM USERS WHERE CODE = ?", 2, userCode);
		String statusCode = "INVALID_USR";
		if (!user[0].isEmpty())
		{
			// When isSHA256Appld is "true", the password is taken as the hash already. Otherwise
			// it is hashed here, so USERS must store the hash of the plain password.
			String passwordSHA = "true".equalsIgnoreCase(isSHA256Appld) ? E12GenericUtility.checkNull(password) : E12GenericUtility.getSHA256(E12GenericUtility.checkNull(password));
			// The case of the hex digits is ignored, so an upper-case hash matches a lower-case
			// PASS_WD_SHA.
			statusCode = passwordSHA.equalsIgnoreCase(user[1]) ? "VALID" : "INVALID_PWD";
		}
		BaseLogger.log("2", null, null, "CommonDBAccessEJB.authenticate() userCode [" + userCode + "] status [" + statusCode + "]");
		return "<Root><STATUS_CODE>" + statusCode + "</STATUS_CODE></Root>";
	}

	/**
	 * Builds the UserInfoBean of a user from the USERS row.
	 */
	public UserInfoBean createUserInfo(String userCode) throws BaseException
	{
		String[] propNames = { "userName", "loginEmailId", "enterprise", "empCode", "entityCode", "profileId", "userLevel", "userLanguage", "userCountry" };
		// The select list and propNames must keep the same order and length. Column n of the row
		// goes to propNames[n], and getRow reads only propNames.length columns.
		String[] user = getRow("Driver", "SELECT NAME, EMAIL_ID, ENTERPRISE, EMP_CODE, ENTITY_CODE, PROFILE_ID, USR_LEV, USER_LANG, USER_COUNTRY FROM USERS WHERE CODE = ?", propNames.length, userCode);
		UserInfoBean userInfo = new UserInfoBean();
		userInfo.setPropValue("loginCode", userCode);
		userInfo.setPropValue("loginUserId", userCode);
		userInfo.setPropValue("transDB", E12GenericUtility.checkNull(CommonConstants.getSetting("TRANS_DB")));
		userInfo.setPropValue("charEnc", CommonConstants.ENCODING);
		// A code with no USERS row gets "" in each of these properties, not an exception.
		for (int ctr = 0; ctr < propNames.length; ctr++)
		{
			userInfo.setPropValue(propNames[ctr], user[ctr]);
		}
		return userInfo;
	}

	/**
	 * The external application; one with no row gets an empty bean, which is not active.
	 */
	public ExtAuthApplicationBean getExtAuthApplicationInfo(String appId) throws ITMException
	{
		String[] row = getRow("Driver", "SELECT SHARED_KEY, ACTIVE, ENABLE_SECURITY FROM EXT_AUTH_APPLICATION WHERE APP_ID = ?", 3, appId);
		// With no row, all three values are "". ACTIVE is then not set, which makes the
		// application inactive.
		return new ExtAuthApplicationBean(appId, row[0], row[1], row[2]);
	}

	/**
	 * The signed-in user for a JWT: the USERS row and the session of the user's last successful sign-in.
	 */
	public ExtAuthRespBean getExtAuthRespBean(String userCode) throws ITMException
	{
		String[] user = getRow("Driver", "SELECT ENTERPRISE, EMAIL_ID, NAME FROM USERS WHERE CODE = ?", 3, userCode);
		// The session is that of the highest TRACE_ID with LOGIN_STATUS 'S'. It is "" when the
		// user never signed in successfully.
		String[] session = getRow("Driver", "SELECT SESSION_ID FROM SESSION_TRACE WHERE TRACE_ID = (SELECT MAX(TRACE_ID) FROM SESSION_TRACE WHERE USER_CODE = ? AND LOGIN_STATUS = 'S')", 1, userCode);
		return new ExtAuthRespBean(userCode, session[0], user[0], user[1], user[2]);
	}

	/**
	 * Records a sign-in, successful ("S") or failed ("F").
	 */
	public void insertSessionTrace(String userCode, String sessionId, boolean isSuccess, String chgIP, String remoteHost, String remarks) throws ITMException
	{
		executeUpdate("INSERT INTO SESSION_TRACE (USER_CODE, SESSION_ID, LOGIN_STATUS, CHG_IP, REMOTE_HOST, LOGIN_TIME, REMARKS) VALUES (?, ?, ?, ?, ?, SYSTIMESTAMP, ?)",
			userCode, sessionId, isSuccess ? "S" : "F", chgIP, remoteHost, remarks);
	}

	/**
	 * Sets the status of a session, "L" when the user logs out.
	 */
	public void updateSessionTrace(String userCode, String sessionId, String status, String remarks) throws ITMException
	{
		executeUpdate("UPDATE SESSION_TRACE SET STATUS = ?, REMARKS = ?, LOGOUT_TIME = SYSTIMESTAMP WHERE USER_CODE = ? AND SESSION_ID = ?", status, remarks, userCode, sessionId);
	}

	/**
	 * The status of a session: "L" once it has logged out, else "".
	 */
	public String getLoginStatus(String userCode, String sessionId) throws ITMException
	{
		// An aggregate always yields one row, so this reads a row even when the session has no 'L'
		// entry.
		return getRow("Driver", "SELECT MAX(STATUS) FROM SESSION_TRACE WHERE USER_CODE = ? AND SESSION_ID = ? AND STATUS = 'L'", 1, userCode, sessionId)[0];
	}

	/**
	 * True while the failed sign-ins since the last successful one are fewer than WRONG_LOGIN_COUNT.
	 */
	public boolean checkLoginAttempts(String userCode) throws ITMException
	{
		// userCode is bound twice, once per placeholder. NVL(..., 0) makes a user who never
		// succeeded have every failure counted. Example: S, F, F gives a count of 2.
		String failedCount = getRow("Driver", "SELECT COUNT(*) FROM SESSION_TRACE WHERE USER_CODE = ? AND LOGIN_STATUS = 'F' AND TRACE_ID > (SELECT NVL(MAX(TRACE_ID), 0) FROM SESSION_TRACE WHERE USER_CODE = ? AND LOGIN_STATUS = 'S')", 1, userCode, userCode)[0];
		// With a count of 2 and WRONG_LOGIN_COUNT "3", the result is true. A third failure gives 3
		// < 3, which is false. WRONG_LOGIN_COUNT must parse as an int.
		return Integer.parseInt(failedCount) < Integer.parseInt(CommonConstants.WRONG_LOGIN_COUNT);
	}

	/**
	 * Stores the channel of a user for an application, with its token.
	 */
	public void updateUserAccChannel(String appId, String channelUuid, String enterprise, String emailId, String userName, String tokenId, String active, String userId, String chgTerm, String chgUser) throws ITMException
	{
		// KEY (USER_ID, APP_ID) keeps one row per user and application. A second call for the same
		// pair overwrites that row instead of adding one.
		executeUpdate("MERGE INTO USER_ACC_CHANNEL (APP_ID, CHANNEL_UUID, ENTERPRISE, EMAIL_ID, USER_NAME, TOKEN_ID, ACTIVE, USER_ID, CHG_TERM, CHG_USER) KEY (USER_ID, APP_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			appId, channelUuid, enterprise, emailId, userName, tokenId, active, userId, chgTerm, chgUser);
	}

	/**
	 * The value of one column of the first row of a table; whereClause starts with WHERE.
	 */
	public String getDBColumnValue(String tableName, String columnName, String whereClause) throws ITMException
	{
		return getDBColumnValue(tableName, columnName, whereClause, "Driver");
	}

	/**
	 * The same on the data source dbName; "" when no row matches.
	 */
	public String getDBColumnValue(String tableName, String columnName, String whereClause, String dbName) throws ITMException
	{
		// The table, the column and whereClause go into the SQL text as given, with no
		// placeholders. Any literal in whereClause must be quoted and escaped by the caller.
		return getRow(dbName, "SELECT " + columnName + " FROM " + tableName + " " + whereClause, 1)[0];
	}

	/**
	 * The text encrypted (AES, with the key the setting CRYPT_KEY makes), in Base64.
	 */
	public String encrypt(String plain)
	{
		return crypt(Cipher.ENCRYPT_MODE, plain);
	}

	/**
	 * The text that encrypt gave cipher for.
	 */
	public String decrypt(String cipher)
	{
		return crypt(Cipher.DECRYPT_MODE, cipher);
	}

	private String crypt(int mode, String text)
	{
		try
		{
			// The AES key is the first 16 bytes of the 32-byte SHA-256 of CRYPT_KEY, so AES-128.
			// encrypt and decrypt share this derivation, so changing it makes stored ciphertext
			// unreadable.
			byte[] key = MessageDigest.getInstance("SHA-256").digest(CommonConstants.getSetting("CRYPT_KEY").getBytes(StandardCharsets.UTF_8));
			// PKCS5 padding rounds the output up to a multiple of 16 bytes. Example: 5 bytes of
			// text become 16 bytes, which is 24 Base64 characters.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
			if (mode == Cipher.ENCRYPT_MODE)
			{
				return Base64.getEncoder().encodeToString(cipher.doFinal(E12GenericUtility.checkNull(text).getBytes(StandardCharsets.UTF_8)));
			}
			return new String(cipher.doFinal(Base64.getDecoder().decode(E12GenericUtility.checkNull(text))), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			// Every failure, such as bad Base64, wrong padding or another key, yields "". Callers
			// cannot tell it apart from an empty text.
			BaseLogger.log("0", null, null, "CommonDBAccessEJB.crypt() : " + e);
			return "";
		}
	}

	/**
	 * The rows of a query on a data source, each a JSONObject keyed by column label; params are the
	 * values of its placeholders.
	 */
	public JSONArray getSQLResultJSONData(String sql, String dbName, String... params) throws ITMException
	{
		JSONArray rows = new JSONArray();
		try (Connection conn = new ConnDriver().getConnectDB(dbName);
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			// Every parameter is bound as a string, at 1-based placeholder positions, in the order
			// given.
			for (int ctr = 0; ctr < params.length; ctr++)
			{
				pstmt.setString(ctr + 1, params[ctr]);
			}
			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
				{
					JSONObject row = new JSONObject();
					// Keys are column labels, so an alias in the SQL sets the key. Where two
					// columns share a label, the later one overwrites the earlier.
					for (int ctr = 1; ctr <= rs.getMetaData().getColumnCount(); ctr++)
					{
						row.put(rs.getMetaData().getColumnLabel(ctr), E12GenericUtility.checkNull(rs.getString(ctr)));
					}
					rows.put(row);
				}
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		return rows;
	}

	/**
	 * The first row of a query on a data source, its first columnCount columns; each "" when no row
	 * matches. params are the values of its placeholders.
	 */
	public String[] getRow(String dbName, String sql, int columnCount, String... params) throws ITMException
	{
		// columnCount must not exceed the query's columns when a row exists. Reading past them
		// throws, and the exception comes back as ITMException.
		String[] row = new String[columnCount];
		try (Connection conn = new ConnDriver().getConnectDB(dbName);
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			for (int ctr = 0; ctr < params.length; ctr++)
			{
				pstmt.setString(ctr + 1, params[ctr]);
			}
			try (ResultSet rs = pstmt.executeQuery())
			{
				// Only the first row is read; any further rows are ignored. With no row, no column
				// is read at all.
				boolean isFound = rs.next();
				for (int ctr = 0; ctr < columnCount; ctr++)
				{
					row[ctr] = isFound ? E12GenericUtility.checkNull(rs.getString(ctr + 1)) : "";
				}
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("0", null, null, "CommonDBAccessEJB.getRow() : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
		return row;
	}

	private void executeUpdate(String sql, String... params) throws ITMException
	{
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			for (int ctr = 0; ctr < params.length; ctr++)
			{
				pstmt.setString(ctr + 1, params[ctr]);
			}
			pstmt.executeUpdate();
			// The commit runs on this connection before try-with-resources closes it.
			conn.commit();
		}
		catch (Exception e)
		{
			BaseLogger.log("0", null, null, "CommonDBAccessEJB.executeUpdate() : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
	}

}
