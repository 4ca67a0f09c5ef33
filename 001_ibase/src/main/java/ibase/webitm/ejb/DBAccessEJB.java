package ibase.webitm.ejb;

import ibase.ejb.CommonDBAccessEJB;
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
		return new CommonDBAccessEJB().getDBColumnValue(tableName, columnName, "WHERE " + condition, dbName);
	}
}
