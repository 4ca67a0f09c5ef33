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
	 * Writes one event entry: a user's action on an object in a session and editor, its start and
	 * end, the event's details, its status and error message.
	 */
	public void setEventLog(String userId, String objName, String sessionId, String editorId, String action, String eventCode, Date startDate, Date endDate, String eventInfo, String pkValues, String status, String appType, String errMsg);
	public LinkedHashMap<String,String> getEventDetailMap(String siteCode, Date cStartDate, Date cEndDate, String eventSearchCode, String userId, String appCode, String appType, String eventCode) throws ITMException, Exception;
	public HashMap getUserEventLogInfo(String userId);
	/**
	 * Looks up the description of an event code in the given language.
	 */
	public String getEventDescr(String eventCode, String langCode) throws ITMException;
}
