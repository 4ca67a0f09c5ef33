package ibase.bis.utility;

import org.json.JSONObject;
import org.json.XML;

import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

/**
 * Messages of the business intelligence services, as JSON for their clients.
 */
public class BISUtility
{
	/**
	 * The message of a code (MESSAGES), as the JSON of its error XML, with the client it goes to:
	 * {"Root":{"Errors":{"error":{...}}},"response_to":...}.
	 */
	public String getErrorJsonString(String msgCode, String loginCode, String fieldName, String responseTo, String extraInfo) throws ITMException
	{
		// fieldName is passed through checkNull before the message is built.
		String errorXml = new E12GenericUtility().getErrorString(E12GenericUtility.checkNull(fieldName), msgCode, loginCode);
		// No keepStrings here, so values that look like numbers or booleans become them.
		// response_to sits beside Root at the top level.
		return XML.toJSONObject(errorXml).put("response_to", responseTo).toString();
	}
}
