package ibase.ejb;

import ibase.webitm.utility.ITMException;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.ejb.Local;

/**
 * Local view of the user event log. It extends Serializable, so an implementation is expected to
 * be serializable.
 */
@Local
public interface UserEventLogEJBLocal extends Serializable
{
	/**
	 * Writes one event entry covering a start and end date range, with the window name, the app
	 * and free-form extra parameters.
	 */
	public void setEventLog(String reportType, String typeCode, String title, String user_Id, String siteCode, String eventCode, Date cStartDate, Date cEndDate, String winName, String otherParams, String appType, String eventDesc, String appCode);
	public LinkedHashMap<String,String> getEventDetailMap(String siteCode, Date cStartDate, Date cEndDate, String eventSearchCode, String userId, String appCode, String appType, String eventCode) throws ITMException, Exception;
	public HashMap getUserEventLogInfo(String userId);
	/**
	 * Looks up the description of an event code in the given language.
	 */
	public String getEventDescr(String eventCode, String langCode) throws ITMException;
}
