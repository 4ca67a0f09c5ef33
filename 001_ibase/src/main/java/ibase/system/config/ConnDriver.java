package ibase.system.config;

import java.sql.Connection;
import java.sql.DriverManager;

import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Hands out a JDBC connection for a data source name ("Driver", "APPVIS", "DEFAULT", a user's
 * transDB ...). The setting DB_URL_<name> names its URL, DB_URL the one for every other name.
 * Auto-commit is off: the callers commit.
 */
public class ConnDriver
{
	public Connection getConnectDB(String dbName) throws ITMException
	{
		try
		{
			// A missing DB_PASSWORD is sent as an empty password; DB_USER is sent as it stands.
			Connection conn = DriverManager.getConnection(getDBUrl(dbName), CommonConstants.getSetting("DB_USER"), E12GenericUtility.checkNull(CommonConstants.getSetting("DB_PASSWORD")));
			// Every connection has auto-commit off, so callers must call commit themselves.
			conn.setAutoCommit(false);
			return conn;
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	/**
	 * The same, read-only when readOnly is true (the in-memory sources, <transDB>_IN_MEM).
	 */
	public Connection getConnectDB(String dbName, boolean readOnly) throws ITMException
	{
		Connection conn = getConnectDB(dbName);
		try
		{
			// The connection is opened first, then switched; readOnly false leaves it writable.
			conn.setReadOnly(readOnly);
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		return conn;
	}

	/**
	 * The connection of the user's transaction database.
	 */
	public Connection getConnectDB(UserInfoBean userInfo) throws ITMException
	{
		return getConnectDB(userInfo.getTransDB());
	}

	/**
	 * The JDBC URL of a data source name: DB_URL_<name>, else DB_URL.
	 */
	public String getDBUrl(String dbName)
	{
		String dbUrl = E12GenericUtility.checkNull(CommonConstants.getSetting("DB_URL_" + dbName));
		// A blank DB_URL_<name> counts as unset. For example, APPVIS without DB_URL_APPVIS uses
		// DB_URL.
		return dbUrl.isEmpty() ? CommonConstants.getSetting("DB_URL") : dbUrl;
	}
}
