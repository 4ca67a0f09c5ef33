/*
 * Remote EJB contract for user event logging: writes one event entry, searches event details by
 * site, date range, search code, user, app and event code, returns per-user event information, and
 * looks up an event description in a language.
 */
package ibase.ejb;

import ibase.webitm.utility.ITMException;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.ejb.Remote;

@Remote
public interface UserEventLogEJBRemote extends Serializable
{
	public void setEventLog(String userId, String objName, String sessionId, String editorId, String action, String eventCode, Date startDate, Date endDate, String eventInfo, String pkValues, String status, String appType, String errMsg);
	/**
	 * The LinkedHashMap result keeps entries in the order the implementation adds them.
	 */
	public LinkedHashMap<String,String> getEventDetailMap(String siteCode, Date cStartDate, Date cEndDate, String eventSearchCode, String userId, String appCode, String appType, String eventCode) throws ITMException, Exception;
	public HashMap getUserEventLogInfo(String userId);
	public String getEventDescr(String eventCode, String langCode) throws ITMException;
}
