package ibase.webitm.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

/**
 * Reads of the transaction database of a given data source name.
 */
public class DBAccessEJB
{
	/**
	 * The value of one column of the first row that the condition (without WHERE) selects; "" when none.
	 */
	public String getDBColumnValue(String tableName, String columnName, String condition, String dbName) throws ITMException
	{
		try (Connection conn = new ConnDriver().getConnectDB(dbName);
			PreparedStatement pstmt = conn.prepareStatement("SELECT " + columnName + " FROM " + tableName + " WHERE " + condition);
			ResultSet rs = pstmt.executeQuery())
		{
			return rs.next() ? E12GenericUtility.checkNull(rs.getString(1)) : "";
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}
}
