package ibase.planner.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * The planner's data of a sales person.
 */
public class TransDataProviderBean
{
	/**
	 * The earliest date (dd/MM/yyyy) from which the sales person may add or change a plan: their
	 * SPRS_PLAN_ALLOW.ALLOW_DATE, else today.
	 */
	public String getDeafultAllowDate(String sprsCode, UserInfoBean userInfo) throws ITMException
	{
		// The code goes into the SQL text, so its quotes are doubled: O'N becomes O''N. TO_CHAR
		// already gives DD/MM/YYYY, matching the fallback below.
		String allowDate = new CommonDBAccessEJB().getDBColumnValue("SPRS_PLAN_ALLOW", "TO_CHAR(ALLOW_DATE, 'DD/MM/YYYY')",
			"WHERE SPRS_CODE = '" + E12GenericUtility.checkNull(sprsCode).replace("'", "''") + "'", userInfo.getTransDB());
		// "" means the sales person has no SPRS_PLAN_ALLOW row, and then today's date is used in
		// the same dd/MM/yyyy format.
		return allowDate.isEmpty() ? new SimpleDateFormat("dd/MM/yyyy").format(new Date()) : allowDate;
	}
}
