package ibase.webitm.ejb;

import java.sql.Connection;

import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Messages of the application layer.
 */
public class ITMDBAccessEJB
{
	/**
	 * The error XML of a message code (MESSAGES), as E12GenericUtility.getErrorString gives it.
	 */
	public String getErrorString(String fieldName, String errorCode, String loginCode, UserInfoBean userInfo) throws ITMException
	{
		// All three overloads give the same answer for the same field, code and login, so callers
		// may use whichever fits the arguments at hand.
		return new E12GenericUtility().getErrorString(fieldName, errorCode, loginCode);
	}

	public String getErrorString(String fieldName, String errorCode, String loginCode) throws ITMException
	{
		return new E12GenericUtility().getErrorString(fieldName, errorCode, loginCode);
	}

	/**
	 * The same, for a caller that holds a connection of its own.
	 */
	public String getErrorString(String fieldName, String errorCode, String loginCode, String objContext, Connection conn) throws ITMException
	{
		return new E12GenericUtility().getErrorString(fieldName, errorCode, loginCode);
	}
}
