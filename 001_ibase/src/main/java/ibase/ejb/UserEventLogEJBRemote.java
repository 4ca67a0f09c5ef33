package ibase.ejb;

import ibase.webitm.utility.ITMException;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.ejb.Remote;

/**
 * Remote view with the same four event-log operations as the local view.
 */
@Remote
public interface UserEventLogEJBRemote extends Serializable
{
	public void setEventLog(String reportType, String typeCode, String title, String user_Id, String siteCode, String eventCode, Date cStartDate, Date cEndDate, String winName, String otherParams, String appType, String eventDesc, String appCode);
	/**
	 * The returned LinkedHashMap keeps its entries in insertion order.
	 */
	public LinkedHashMap<String,String> getEventDetailMap(String siteCode, Date cStartDate, Date cEndDate, String eventSearchCode, String userId, String appCode, String appType, String eventCode) throws ITMException, Exception;
	public HashMap getUserEventLogInfo(String userId);
	public String getEventDescr(String eventCode, String langCode) throws ITMException;
}
