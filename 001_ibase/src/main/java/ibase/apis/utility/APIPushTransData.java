package ibase.apis.utility;

import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.ejb.ValidatorEJB;
import ibase.webitm.utility.E12ExternalAPICall;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;

import org.json.JSONObject;

public class APIPushTransData extends ValidatorEJB {
	CommonMethods commonMethods = null;
	E12GenericUtility genericUtility = new E12GenericUtility();
	DBAccessEJB dbAccess = new DBAccessEJB();
	CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
	/***
	 * This method is used to post transaction data to external services
	 ***/
	public String extAPICallFUA(String tranID, String xtraParam, String extAppId, String serviceClass) throws RemoteException, ITMException {
		String retValue = "";
		BaseLogger.log("3", null, null,"Inside ConfirmTransaction extAPICallFUA tranID ["+tranID+"]");
		BaseLogger.log("3", null, null,"Inside ConfirmTransaction extAPICallFUA extAppId ["+extAppId+"]");
		BaseLogger.log("3", null, null,"Inside ConfirmTransaction extAPICallFUA xtraParam ["+xtraParam+"]");
		BaseLogger.log("3", null, null,"Inside ConfirmTransaction extAPICallFUA serviceClass ["+serviceClass+"]");
		try {
			String userCode = genericUtility.getValueFromXTRA_PARAMS(xtraParam, "loginCode");
			BaseLogger.log("3", null, null, "Inside extAPICallFUA userCode ["+userCode+"]");
			UserInfoBean userInfo = commonDBAccessEJB.createUserInfo(userCode);
			String objName = genericUtility.getValueFromXTRA_PARAMS(xtraParam, "objName");
			BaseLogger.log("3", null, null, "Inside extAPICallFUA objName ["+objName+"]");
			// Both lookup values pass through escapeSql, since they are spliced into the WHERE
			// clause as quoted literals.
			String dataFormat = dbAccess.getDBColumnValue("AUTH_APPS_API", "REQ_DATA_FORMAT", " OBJ_NAME = '" + escapeSql(objName) + "' AND APP_ID = '" + escapeSql(extAppId) + "' ", userInfo.getTransDB());
			BaseLogger.log("3", null, null, "Inside extAPICallFUA dataFormat ["+dataFormat+"]");
			// REQ_DATA_FORMAT: 0 = JSON, 1 = XML
			if (dataFormat.equalsIgnoreCase("0")) {
				dataFormat = "JSON";
			} else if (dataFormat.equalsIgnoreCase("1")) {
				dataFormat = "XML";
			} else {
				retValue = "<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[Invalid Data Format]]></RESULT></ROOT>";
				return retValue;
			}
			String serviceSetting = dbAccess.getDBColumnValue("AUTH_APPS_API", "SERVICE_SETTING", " OBJ_NAME = '" + escapeSql(objName) + "' AND APP_ID = '" + escapeSql(extAppId) + "' ", userInfo.getTransDB());
			BaseLogger.log("3", null, null, "Inside extAPICallFUA serviceSetting ["+serviceSetting+"]");
			// A null or non-JSON SERVICE_SETTING throws, and the catch below answers the error with
			// STATUS 1.
			JSONObject serviceSettingJSON = new JSONObject(serviceSetting);
			// isExternal may be the string "true" or the JSON boolean true
			if (serviceSettingJSON.has("isExternal") && serviceSettingJSON.get("isExternal").toString().equals("true")) {

				String apiCallResult = sendDataToExtAPI(extAppId, objName, tranID, dataFormat, serviceClass, userInfo);
				retValue = apiCallResult;
				BaseLogger.log("3", null, null, "Inside extAPICallFUA apiCallResult ["+apiCallResult+"]");
			} else {
				retValue = "<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[External API not configured]]></RESULT></ROOT>";
				return retValue;
			}
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "APIPushTransData.extAPICallFUA() Exception [" + E12GenericUtility.getStackTrace(e) + "]");
			// the message may hold an error XML with its own CDATA sections, so a "]]>" in it is split
			retValue = "<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[" + String.valueOf(e.getMessage()).replace("]]>", "]]]]><![CDATA[>") + "]]></RESULT></ROOT>";
			return retValue;
		}
		// Only a push that went through reaches here; it is reported with STATUS 0, the failures
		// above with STATUS 1.
		retValue = ("<ROOT><STATUS><![CDATA[0]]></STATUS><RESULT><![CDATA[Sucess, result:" + retValue + "]]></RESULT></ROOT>");
		return retValue;
	}

	// Doubles single quotes so a value cannot break out of its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public String sendDataToExtAPI(String extAppID, String objName, String tranID, String dataFormat, String serviceClass, UserInfoBean userInfo) throws ITMException {
		// commonMethods is set here and is used later by getTransXMLStr, so getTransXMLStr must
		// not run before this method on a new instance.
		commonMethods = new CommonMethods(userInfo.getLoginCode());
		String apiResult = "";
		String transXMLString = "";
		String jsonData = "";
		String visionData = "";
		try {
			transXMLString = getTransXMLStr(tranID, objName, userInfo);
			System.out.println("Inside APIPushTransData sendDataToExtAPI transXMLString gsb [" + transXMLString + "]");
			visionData = transXMLString;
			// For XML the formatted transaction string is sent unchanged. Only JSON is converted,
			// and it starts from the same XML.
			if (dataFormat.equalsIgnoreCase("JSON")) {
				jsonData = commonMethods.getSortedJson(transXMLString, objName);
				BaseLogger.log("3", null, null, "Inside sendDataToExtAPI jsonData gsb [" + jsonData + "]");
				visionData = jsonData;
			}
			E12ExternalAPICall e12ExternalAPICall = new E12ExternalAPICall(extAppID, userInfo);
			String apiURL = commonMethods.getExternalAPIURL(extAppID, serviceClass);
			BaseLogger.log("3", null, null, "Inside APIPushTransData sendDataToExtAPI apiURL [" + apiURL + "]");
			// A failure here, or in building the payload above, reaches the caller as an ITMException.
			apiResult = e12ExternalAPICall.apiCallToPostData(extAppID, apiURL, "A", "E", "", "", null, visionData, userInfo, "");
			BaseLogger.log("3", null, null, "Inside sendDataToExtAPI apiResult [" + apiResult + "]");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ITMException(e);
		}
		return apiResult;
	}

	/**
	 * The transaction's formatted XML; a failure of either call below is thrown as an ITMException.
	 */
	public String getTransXMLStr(String tranID, String objName, UserInfoBean userInfo) throws ITMException {
		BaseLogger.log("3", null, null, "Inside getTransXMLStr tranID[" + tranID + "]");
		BaseLogger.log("3", null, null, "Inside getTransXMLStr objName[" + objName + "]");
		String xmlString = "";
		try {
			xmlString = commonMethods.getDetailXMLDomString(objName, "1", "V", tranID, null);
			BaseLogger.log("3", null, null, "Inside getTransXMLStr before formatting["+xmlString+"]");
			xmlString = commonMethods.getFormattedXML(xmlString, objName);
			BaseLogger.log("3", null, null, "Inside getTransXMLStr["+xmlString+"]");
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new ITMException(e);
		} catch (ITMException e) {
			e.printStackTrace();
			throw e;
		}
			return xmlString;
	}

}
