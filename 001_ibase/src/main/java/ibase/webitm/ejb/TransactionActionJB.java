/*
 * Runs a configured action on one or more selected records of an object and gathers the results
 * into one XML document. getActionData reads the action's service code, title, component type and
 * name, method name and key column names from configuration tables, then walks the comma-separated
 * reference ids one at a time. For each id it checks separation of duty, writes an audit entry,
 * loads the record as XML and runs optional validate, pre, main and post steps, either through the
 * event manager or through a component reached by JNDI, class loading, SOAP or CORBA. Each
 * record's response is rewritten into final_status blocks, and a record that ends in Success also
 * sends JMS messages and may register a workflow follow-up. The form info map filled by
 * setObjFormInfoMap is instance state that getDWObject later reads through getObjPropValue, so it
 * must be filled before key field types are asked for.
 */
package ibase.webitm.ejb;

import ibase.bean.EventLogInfoBean;
import ibase.system.config.AppConnectParm;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.DWFactory;
import ibase.webitm.utility.DWObject;
import ibase.webitm.utility.ITMException;
import ibase.webitm.utility.JMSSender;
import ibase.wrkflw.E12FollowUpActionEJB;
import ibase.wrkflw.utility.WorkflowLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransactionActionJB
{
	/**
	 * Joins the key=value pairs of the extra-parameter string built in getActionData, for example
	 * "loginCode=U1~~loginEmpCode=E1".
	 */
	final String XTRA_PARAMS_SEPARATOR = "~~";
	/**
	 * No shown code changes this or user_country, so every extra-parameter string carries
	 * user_lang=en and user_country=US.
	 */
	private String user_lang = "en";
	private String user_country = "US";

	/**
	 * Splits both the selected reference ids and the key column names read from TRANSETUP; the two
	 * lists are walked side by side, one entry per record.
	 */
	private static String REF_ID_SEPARATOR = ",";
	/**
	 * Maps a form's object context to "formType;parentKeyCol;scrType;formName". It is filled by
	 * setObjFormInfoMap and read by getObjPropValue; it lives on the instance, so entries stay
	 * across records and calls and a repeated context overwrites the older value.
	 */
	private HashMap<String, String> objFromInfoMap = new HashMap<String, String>();
	/**
	 * Separates the four parts of each value in objFromInfoMap; getObjPropValue splits on it by
	 * position.
	 */
	final String OBJ_INFO_SEPARATOR = ";";
	/**
	 * Read from the listener's static field when the object is built; addFollowUpAction takes the
	 * shared pendingWrkflwMap from it.
	 */
	ServletContext servletContext = ibase.servlet.AppContextListener.servletContext;

	/**
	 * Performs the given action on every selected reference id of the object and
	 * returns the combined XML response.
	 * 
	 * @return String
	 ****************************************************************************/
	public String getActionData(String objName, String allSelRefId, String actionCode, UserInfoBean userInfo)
	{
		BaseLogger.log("2", userInfo, null, "TransactionActionJB.getActionData() called");
		// responseStrOrg holds the last response that carried a success node, so a later step that
		// only answers SEND_SUCCESS can be replaced by it.
		String responseStr = "", responseStrOrg = "";
		// Decides which text is parsed into final_status at the end of each record: true parses
		// responseStr, false parses responseStrOrg.
		boolean errorInValidation = false;
		String userId = null;
		boolean sepOfDutyApplicable = false;
		// Reset per record; only a record that ends with exactly "Success" sends the JMS messages
		// and may get a follow-up action.
		String status = "Success";

		DBAccessEJB dbAccess = new DBAccessEJB();
		Document dataDom = null;

		ibase.ejb.UserEventLogEJB userEventLogEJB = new ibase.ejb.UserEventLogEJB();
		String tempEditorId = "";
		String eventCode = "";
		String pkNames = "";
		String currentEventCode = "";
		String temprefId = "";

		// Taken once, so the event log entries of every record share this start time.
		Date startTime = new java.util.Date();
		String auditTranId = "";
		AuditTrailExtEJB auditTrailExt = new AuditTrailExtEJB();

		ResultSet rsEvent = null;
		PreparedStatement pstmtEvent = null;
		String eventSql = "";
		String actionTitle = "";
		String compType = "";
		String compName = "";
		String methodName = "";
		String allPkNames = "";

		String transDB = null;
		String serviceCode = "";
		ConnDriver connDriver = new ConnDriver();
		Connection conn = null;

		try
		{
			// A missing session throws here; the generic catch below then skips the event log,
			// because userInfo is null, and returns the error string it builds.
			if (userInfo == null)
			{
				BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() Session has been expired.");
				throw new BaseException(new Exception("SESSION_EXPIRED"));
			}
			transDB = userInfo.getTransDB();
			// This connection serves only the four configuration lookups below and is closed in
			// the finally block.
			conn = connDriver.getConnectDB(transDB);
			// Getting Data From OBJ ACTIONS and SERVICE CODE
			eventSql = "SELECT SERVICE_CODE,TITLE,RIGHTS_CHAR FROM OBJ_ACTIONS WHERE OBJ_NAME = ? AND ACTION_ID = ?";
			pstmtEvent = conn.prepareStatement(eventSql);
			pstmtEvent.setString(1, objName);
			pstmtEvent.setString(2, actionCode);
			rsEvent = pstmtEvent.executeQuery();
			// With no matching row, serviceCode and actionTitle stay empty strings and the later
			// lookups run with those values.
			if (rsEvent.next())
			{
				serviceCode = rsEvent.getString("SERVICE_CODE");
				actionTitle = rsEvent.getString("TITLE");
			}
			if (rsEvent != null)
			{
				rsEvent.close();
				rsEvent = null;
			}
			if (pstmtEvent != null)
			{
				pstmtEvent.close();
				pstmtEvent = null;
			}

			// The service code serves first as the event code for the SYSTEM_EVENTS lookup;
			// eventCode is replaced later from dbAccess.
			eventCode = serviceCode;

			eventSql = "SELECT COMP_TYPE,COMP_NAME FROM SYSTEM_EVENTS WHERE OBJ_NAME = ? AND EVENT_CODE = ?";
			pstmtEvent = conn.prepareStatement(eventSql);
			pstmtEvent.setString(1, objName);
			pstmtEvent.setString(2, eventCode);
			rsEvent = pstmtEvent.executeQuery();
			// compType chosen here picks the main call later (EJB, JB, WSR or NVO); any other
			// value, including empty, runs no main component.
			if (rsEvent.next())
			{
				compType = rsEvent.getString("COMP_TYPE");
				compName = rsEvent.getString("COMP_NAME");
			}
			if (rsEvent != null)
			{
				rsEvent.close();
				rsEvent = null;
			}
			if (pstmtEvent != null)
			{
				pstmtEvent.close();
				pstmtEvent = null;
			}

			// Getting the method name for the service code
			eventSql = "SELECT METHOD_NAME FROM SYSTEM_EVENT_SERVICES WHERE SERVICE_CODE = ?";
			pstmtEvent = conn.prepareStatement(eventSql);
			pstmtEvent.setString(1, serviceCode);
			rsEvent = pstmtEvent.executeQuery();
			// An empty method name is replaced by "confirm" inside callEJB and callJB.
			if (rsEvent.next())
			{
				methodName = rsEvent.getString("METHOD_NAME");
			}
			if (rsEvent != null)
			{
				rsEvent.close();
				rsEvent = null;
			}
			if (pstmtEvent != null)
			{
				pstmtEvent.close();
				pstmtEvent = null;
			}

			// fetching TRAN_ID_COL to get all PK fields in string tokens.
			eventSql = "SELECT TRAN_ID_COL FROM TRANSETUP WHERE TRAN_WINDOW = ?";
			pstmtEvent = conn.prepareStatement(eventSql);
			// The window name is "w_" plus the object name; an object "abc" is looked up as
			// "w_abc".
			pstmtEvent.setString(1, "w_" + objName);
			rsEvent = pstmtEvent.executeQuery();
			if (rsEvent.next())
			{
				// TRAN_ID_COL lists key column names separated by commas, one entry for each
				// selected record in the same order.
				allPkNames = rsEvent.getString("TRAN_ID_COL");
			}
			if (rsEvent != null)
			{
				rsEvent.close();
				rsEvent = null;
			}
			if (pstmtEvent != null)
			{
				pstmtEvent.close();
				pstmtEvent = null;
			}
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() actionTitle :[" + actionTitle + "]");
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() eventCode   :[" + eventCode + "]");
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() compType    :[" + compType + "]");
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() compName    :[" + compName + "]");
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() allPkNames  :[" + allPkNames + "]");

			AppConnectParm appConnect = new AppConnectParm();
			Properties p1 = appConnect.getProperty();
			InitialContext ctx = new InitialContext(p1);

			// This value, not the service code, decides the call_report branch and the pre_ and
			// post_ event names below.
			eventCode = dbAccess.getEventCodeForObject(objName, actionCode, actionTitle, userInfo);

			userId = userInfo.getLoginCode();
			// Quotes are doubled because the condition is passed as literal SQL text rather than
			// as a bound parameter.
			String actionCondition = "OBJ_NAME ='" + escapeSqlLiteral(objName) + "' AND TITLE= '" + escapeSqlLiteral(actionTitle) + "'";
			// currentEventCode goes into every event log entry and into XTRA_PARAMS as
			// actionServiceCode.
			currentEventCode = dbAccess.getDBColumnValue("OBJ_ACTIONS", "SERVICE_CODE", actionCondition, transDB);
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() currentEventCode :[" + currentEventCode + "]");
			// A trailing comma is added so the separator test below also passes for a single id:
			// "A1" becomes "A1,", which yields one token. Without it a lone id would skip the
			// record loop.
			if (allSelRefId != null && !allSelRefId.endsWith(REF_ID_SEPARATOR))
			{
				allSelRefId = allSelRefId + REF_ID_SEPARATOR;
			}
			// Gives the key name list the same trailing comma, so "TRAN_ID" becomes "TRAN_ID," and
			// both tokenizers split alike.
			if (allPkNames != null && !allPkNames.endsWith(REF_ID_SEPARATOR))
			{
				allPkNames = allPkNames + REF_ID_SEPARATOR;
			}
			// An action is asked for unforced, so its validate event runs first
			String forcedFlag = "N";

			// Every event and component call for every record gets this same string, e.g.
			// "loginCode=U1~~loginEmpCode=E1~~...~~actionServiceCode=S1"; it is also a field of
			// the FOLLOWUP_ACTIONS message.
			String XTRA_PARAMS = "loginCode=" + userInfo.getLoginCode() + XTRA_PARAMS_SEPARATOR + "loginEmpCode="
					+ userInfo.getEmpCode() + XTRA_PARAMS_SEPARATOR + "loginSiteCode=" + userInfo.getSiteCode() + XTRA_PARAMS_SEPARATOR
					+ "entityCode=" + userInfo.getEntityCode() + XTRA_PARAMS_SEPARATOR + "profileId=" + userInfo.getProfileId()
					+ XTRA_PARAMS_SEPARATOR + "userType=" + userInfo.getUserType() + XTRA_PARAMS_SEPARATOR + "runMode=I"
					+ XTRA_PARAMS_SEPARATOR + "user_lang=" + user_lang + XTRA_PARAMS_SEPARATOR + "user_country=" + user_country
					+ XTRA_PARAMS_SEPARATOR + "site_code=" + userInfo.getSiteCode() + XTRA_PARAMS_SEPARATOR + "termId="
					+ userInfo.getRemoteHost() + XTRA_PARAMS_SEPARATOR + "chgTerm=" + userInfo.getRemoteHost() + XTRA_PARAMS_SEPARATOR
					+ "objName=" + objName + XTRA_PARAMS_SEPARATOR + "actionTitle=" + actionTitle + XTRA_PARAMS_SEPARATOR
					+ "actionServiceCode=" + currentEventCode;

			BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() XTRA_PARAMS :[" + XTRA_PARAMS + "]");

			// An empty TOMCAT_HOME makes setIBASEHOME run before the encoding constants are read.
			if ((CommonConstants.TOMCAT_HOME == null) || (CommonConstants.TOMCAT_HOME.trim().length() == 0))
			{
				CommonConstants.setIBASEHOME();
			}
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() CONTENT_ENCODING :[" + CommonConstants.CONTENT_ENCODING + "]");

			// Each record's output is appended inside this single Root element, which is closed
			// after the loop.
			StringBuffer responseStrBuff = new StringBuffer("<?xml version=\"1.0\"?><Root>");

			// Added check for multiple record transaction
			if (allSelRefId.indexOf(REF_ID_SEPARATOR) != -1)
			{
				// StringTokenizer skips empty tokens, so "A1,,A2," gives two ids. The key name
				// tokenizer advances once per id; when it runs out, nextToken throws and the catch
				// below leaves pkNames empty.
				StringTokenizer refIdTokens = new StringTokenizer(allSelRefId, REF_ID_SEPARATOR);
				StringTokenizer pkNamesTokens = new StringTokenizer(allPkNames, REF_ID_SEPARATOR);
				String refId = null;

				E12GenericUtility genericUtility = new E12GenericUtility();
				while (refIdTokens.hasMoreTokens())
				{

					refId = refIdTokens.nextToken();

					// The raw token is kept for the exception handlers, which log the record that
					// was in progress.
					temprefId = refId;
					pkNames = "";
					// a bare acknowledgement of this record must not take an earlier record's response
					responseStrOrg = "";
					try
					{
						pkNames = pkNamesTokens.nextToken();
					}
					catch (Exception ex)
					{
						pkNames = "";
					}

					BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() Set refId [" + refId + "] pkNames [" + pkNames + "]");

					// One trailing colon is removed: "A1:" becomes "A1" and a composite "A1:B2:"
					// becomes "A1:B2"; the key names get the same treatment.
					if (refId != null && refId.endsWith(":"))
					{
						refId = refId.substring(0, refId.length() - 1);
					}
					if (pkNames != null && pkNames.endsWith(":"))
					{
						pkNames = pkNames.substring(0, pkNames.length() - 1);
					}

					// The editor id is the current time in milliseconds; it ties this Pending
					// entry to the updateEventLog call at the end of the record, and after the
					// loop removeEditorActivity receives the value left by the last record.
					tempEditorId = "" + new java.util.Date().getTime();
					userEventLogEJB.setEventLog(userInfo.getLoginCode(), objName, userInfo.getSesstionId(), tempEditorId, actionTitle,
							currentEventCode, startTime, null, pkNames, refId, "Pending", "US", "");

					BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() Set new refId [" + refId + "] new pkNames [" + pkNames + "]");

					// The helper returns the text "true" or "false"; if its own lookup throws it
					// returns "true", so the record is then treated as blocked.
					responseStr = isSepOfDutyApplicable(objName, userInfo.getLoginCode(), refId, actionCode, userInfo.getTransDB());

					sepOfDutyApplicable = Boolean.valueOf(responseStr);
					BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() Return from from isSepOfDutyApplicable : SEP_DUTY [" + sepOfDutyApplicable + "]");

					responseStr = "";
					// A blocked record skips the audit entry and every event and component call;
					// only the INVSEPDUTY error string is reported for it.
					if (sepOfDutyApplicable)
					{
						ITMDBAccessEJB itmDbAccess = new ITMDBAccessEJB();
						responseStr = itmDbAccess.getErrorString("", "INVSEPDUTY", userInfo.getLoginCode(), userInfo);
						itmDbAccess = null;
						// the final_status below is read from this response
						errorInValidation = true;
						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() In TransactionActionJB :: Not Authorized to perform defined Action \nCommonConstants.ENCODING ["
								+ CommonConstants.ENCODING + "]" + " responseStr [" + responseStr + "]");
					}
					else
					{
						errorInValidation = false;

						// Audit trail extension for the action
						String auditTrailOpt = "";
						// The option is read and logged only; the audit entry below is written
						// either way.
						auditTrailOpt = auditTrailExt.getAuditTrailOpt(objName, userInfo);
						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() auditTrailOpt :[" + auditTrailOpt + "]");
						String chgTerm = userInfo.getRemoteHostName();
						// The terminal name is cut to 15 characters, so a 20-character host name
						// keeps its first 15; a null or empty name falls back to the remote host.
						if (chgTerm != null && chgTerm.length() > 15)
						{
							chgTerm = chgTerm.substring(0, 15);
						}
						else if (chgTerm == null || chgTerm.length() == 0)
						{
							chgTerm = userInfo.getRemoteHost();
						}
						// A non-empty audit id makes the end of this record, and the exception
						// handlers, update this audit entry with the outcome.
						auditTranId = auditTrailExt.saveActionPerformedInAudit(objName, refId, "Action", actionTitle, userInfo.getLoginCode(), chgTerm, userInfo);
						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() Saved in Audit Trail.. with auditTranId :[" + auditTranId + "]");

						// The validate event name is the title plus "_validate"; a title "Confirm"
						// gives "Confirm_validate".
						String serviceCodeValidate = actionTitle + "_validate";
						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() serviceCodeValidate :[" + serviceCodeValidate + "]");

						EventManagerEJB eventManager = new EventManagerEJB();
						eventManager.setUserInfo(userInfo);

						// Checking whether the validate service exists for the given obj_name in system_events
						boolean isEventFound = false;

						// With a null, blank or "null" transaction database, isEventFound stays
						// false and validation is skipped.
						if (transDB != null && !"null".equalsIgnoreCase(transDB.trim()) && transDB.trim().length() > 0)
						{
							isEventFound = eventManager.isEventExist(objName, serviceCodeValidate, userInfo);
						}
						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() isEventFound :[" + isEventFound + "]");

						// Generating the dataDom out of the details which are stored in the DB
						ArrayList objFormsDetailList = null;
						// This call also fills objFromInfoMap, which must happen before
						// getHeaderPKFieldTypes below, since getDWObject reads FORM_NAME from that
						// map.
						objFormsDetailList = dbAccess.getObjFormsDetailList(objName, userInfo);
						setObjFormInfoMap(objFormsDetailList);
						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() objFormsDetailList  :[" + objFormsDetailList + "]");
						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() this.objFromInfoMap :[" + objFromInfoMap + "]");

						String refSer = "";
						HashMap objDetailMap = null;
						if (transDB != null && !"null".equalsIgnoreCase(transDB.trim()) && transDB.trim().length() > 0)
						{
							objDetailMap = dbAccess.getObjDetailMap(objName, userInfo);
						}
						if (objDetailMap != null)
						{
							// REF_SER stays empty when no detail map was fetched and becomes null
							// when the map has no such key.
							refSer = objDetailMap.get("REF_SER") != null ? (String) objDetailMap.get("REF_SER") : null;
						}

						MasterDataStatefulEJB masterdatastatefulEJB = new MasterDataStatefulEJB();
						// The record is loaded as XML using the form count from the list size and
						// the colon-joined key data types from form 1.
						String transDomString = masterdatastatefulEJB.getXMLFromDBForEdit(objName, "2", objFormsDetailList.size(), refId,
								getHeaderPKFieldTypes(objName, userInfo), null, null, refSer, userInfo.toString(), objFormsDetailList);
						// The parsed document is kept for the UPDATE_DIRTY_DATAMODEL message sent
						// on success.
						dataDom = new E12GenericUtility().parseString(transDomString);

						// Validation runs only when forcedFlag is "N" and a validate event exists
						if ("N".equalsIgnoreCase(forcedFlag) && isEventFound)
						{
							BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() dataDom :[" + dataDom + "]");

							if (transDB != null && !"null".equalsIgnoreCase(transDB.trim()) && transDB.trim().length() > 0)
							{
								eventManager.setAction(actionTitle);
								// The two executeSystemEvent variants differ only by the userInfo
								// argument; setAction brackets each call and is reset to empty
								// afterwards.
								responseStr = eventManager.executeSystemEvent(objName, serviceCodeValidate, null, transDomString, transDomString, XTRA_PARAMS, "1",
										userInfo);
								eventManager.setAction("");
							}
							else
							{
								eventManager.setAction(actionTitle);
								responseStr = eventManager.executeSystemEvent(objName, serviceCodeValidate, null, transDomString, transDomString, XTRA_PARAMS, "1");
								eventManager.setAction("");
							}
						}

						masterdatastatefulEJB = null;

						// A null or empty response means no validation conditions, so the action proceeds

						boolean isSuccesNodeExist = false;
						int isRespStrLength = 0;
						// The success node test runs on the untrimmed text; after trimming, a
						// length of zero counts as no validation conditions.
						if (responseStr != null)
						{
							isSuccesNodeExist = new E12GenericUtility().isSuccessNodeFound(responseStr);
							BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() responseStr length :[" + responseStr.length() + "]");
							responseStr = responseStr.trim();
							isRespStrLength = responseStr.length();
						}

						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() isSuccesNodeExist :[" + isSuccesNodeExist + "]");

						String isPromptorWarning = "";
						if (responseStr != null && isSuccesNodeExist)
						{
							// Returns "P" for a prompt or "W" for a warning; either one stops the
							// action below and the validation response becomes the record's
							// result.
							isPromptorWarning = new E12GenericUtility().isPromptOrWarningMsg(responseStr);
						}
						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() isPromptorWarning :[" + isPromptorWarning + "]");

						if (!isSuccesNodeExist
								|| (isSuccesNodeExist && ("P".equalsIgnoreCase(isPromptorWarning) || "W".equalsIgnoreCase(isPromptorWarning))))
						{
							errorInValidation = true;
						}
						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() errorInValidation :[" + errorInValidation + "]");

						// The action proceeds on a null or empty response, or on a success without
						// prompt or warning; any other response ends the record with the
						// validation text.
						if (responseStr == null
								|| (isSuccesNodeExist && !"P".equalsIgnoreCase(isPromptorWarning) && !"W".equalsIgnoreCase(isPromptorWarning))
								|| isRespStrLength == 0)
						{
							// For call_report only that single event runs; the pre, main and post
							// steps are all skipped.
							if ("call_report".equalsIgnoreCase(eventCode))
							{
								isEventFound = eventManager.isEventExist(objName, "call_report", userInfo);
								BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() isEventFound[call_report] :[" + isEventFound + "]");
								if (isEventFound)
								{
									if (transDB != null && !"null".equalsIgnoreCase(transDB.trim()) && transDB.trim().length() > 0)
									{
										eventManager.setAction(actionTitle);
										responseStr = eventManager.executeSystemEvent(objName, "call_report", null, transDomString, transDomString, XTRA_PARAMS, null, userInfo);
										eventManager.setAction("");
									}
									else
									{
										eventManager.setAction(actionTitle);
										responseStr = eventManager.executeSystemEvent(objName, "call_report", null, transDomString, transDomString, XTRA_PARAMS, null);
										eventManager.setAction("");
									}
								}
							}
							else
							{
								String preEventCode = "";
								String postEventCode = "";
								BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() isSuccesNodeExist :[" + isSuccesNodeExist + "]");
								BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() responseStr :[" + responseStr + "]");
								// The successful validation response is saved so a later
								// SEND_SUCCESS reply can fall back to it.
								if (responseStr != null && responseStr.trim().length() > 0 && isSuccesNodeExist)
								{
									responseStrOrg = responseStr;
								}
								BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() responseStrOrg :[" + responseStrOrg + "]");

								BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() eventCode :" + eventCode + "]");
								// The pre step applies only when the event code has no "pre_";
								// "confirm" gives "pre_confirm".
								if (eventCode.indexOf("pre_") == -1)
								{
									preEventCode = "pre_" + eventCode;

									BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() preEventCode :[" + preEventCode + "]");
									isEventFound = eventManager.isEventExist(objName, preEventCode, userInfo);

									if (isEventFound)
									{
										if (transDB != null && !"null".equalsIgnoreCase(transDB.trim()) && transDB.trim().length() > 0)
										{
											eventManager.setAction(actionTitle);
											responseStr = eventManager.executeSystemEvent(objName, preEventCode, null, transDomString, transDomString, XTRA_PARAMS, null,
													userInfo);
											eventManager.setAction("");
										}
										else
										{
											eventManager.setAction(actionTitle);
											responseStr = eventManager.executeSystemEvent(objName, preEventCode, null, transDomString, transDomString, XTRA_PARAMS, null);
											eventManager.setAction("");
										}
										// A reply containing SEND_SUCCESS is replaced by the last
										// saved success response.
										if (responseStr != null && responseStr.trim().length() > 0 && responseStr.indexOf("SEND_SUCCESS") != -1)
										{
											responseStr = responseStrOrg;
										}

									}
									else
									{
										BaseLogger.log("3", userInfo, null,
												"TransactionActionJB.getActionData() No such " + preEventCode + " found, check the dabase entry");
									}
								}
								BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() responseStr line no :[" + responseStr + "]");
								if (responseStr != null)
								{
									isSuccesNodeExist = new E12GenericUtility().isSuccessNodeFound(responseStr);
									BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() responseStr length :[" + responseStr.length() + "]");
									responseStr = responseStr.trim();
									isRespStrLength = responseStr.length();
								}

								// A non-empty reply without a success node stops here: the pre
								// step's error becomes the record's response and the main
								// component is not called.
								if (responseStr != null && !isSuccesNodeExist && isRespStrLength != 0)
								{
								}

								else
								{
									BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() isSuccesNodeExist :[" + isSuccesNodeExist + "]");
									BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() responseStr :[" + responseStr + "]");
									if (responseStr != null && responseStr.trim().length() > 0 && isSuccesNodeExist)
									{
										responseStrOrg = responseStr;
									}
									BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() responseStrOrg :[" + responseStrOrg + "]");

									// The main call passes refId, XTRA_PARAMS and forcedFlag; the
									// matching is case-insensitive.
									if ("EJB".equalsIgnoreCase(compType))
									{
										responseStr = callEJB(compName, refId, XTRA_PARAMS, forcedFlag, methodName, userInfo);
									}
									else if ("JB".equalsIgnoreCase(compType))
									{
										responseStr = callJB(compName, refId, XTRA_PARAMS, forcedFlag, methodName, userInfo);
									}
									else if ("WSR".equalsIgnoreCase(compType))
									{
										responseStr = invokeService(objName, serviceCode, methodName, refId, compType, compName, XTRA_PARAMS, forcedFlag, userInfo);
									}
									else if ("NVO".equalsIgnoreCase(compType))
									{
										responseStr = callNVO(compName, refId, XTRA_PARAMS, forcedFlag, methodName, userInfo);
									}
									else
									{
										BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() Nothing Defined for compType :[" + compType + "]");
									}

									// As after the pre step, a SEND_SUCCESS reply is swapped for
									// the last saved success response.
									if (responseStr != null && responseStr.trim().length() > 0 && responseStr.indexOf("SEND_SUCCESS") != -1)
									{
										responseStr = responseStrOrg;
									}

									BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() print responseStr :[" + responseStr + "]");
								}
								if (responseStr != null)
								{
									isSuccesNodeExist = new E12GenericUtility().isSuccessNodeFound(responseStr);
									responseStr = responseStr.trim();
									isRespStrLength = responseStr.length();
								}

								// An error from the main component likewise skips the post step
								// and becomes the record's response.
								if (responseStr != null && !isSuccesNodeExist && isRespStrLength != 0)
								{
								}
								else
								{
									if (responseStr != null && responseStr.trim().length() > 0 && isSuccesNodeExist)
									{
										responseStrOrg = responseStr;
									}
									// The post name drops everything up to "pre_": "pre_confirm"
									// becomes "post_confirm", and a plain "confirm" also becomes
									// "post_confirm".
									if (eventCode.indexOf("pre_") != -1)
									{

										postEventCode = "post_" + eventCode.substring(eventCode.indexOf("pre_") + 4);
									}
									else
									{
										postEventCode = "post_" + eventCode;
									}
									isEventFound = eventManager.isEventExist(objName, postEventCode, userInfo);

									if (isEventFound)
									{
										if (transDB != null && !"null".equalsIgnoreCase(transDB.trim()) && transDB.trim().length() > 0)
										{
											eventManager.setAction(actionTitle);
											responseStr = eventManager.executeSystemEvent(objName, postEventCode, null, transDomString, transDomString, XTRA_PARAMS, null,
													userInfo);
											eventManager.setAction("");
										}
										else
										{
											eventManager.setAction(actionTitle);
											responseStr = eventManager.executeSystemEvent(objName, postEventCode, null, transDomString, transDomString, XTRA_PARAMS, null);
											eventManager.setAction("");
										}

										BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() post_confirm responseStr1 :[" + responseStr + "]");
										// A non-empty post reply without SEND_SUCCESS is kept,
										// merged with the earlier response when both hold error
										// elements; an empty or SEND_SUCCESS reply falls back to
										// the saved success response.
										if (E12GenericUtility.checkNull(responseStr).trim().length() != 0
												&& (responseStr == null || responseStr.trim().length() <= 0 || responseStr.indexOf("SEND_SUCCESS") == -1))
										{
											if (responseStr != null && responseStr.trim().length() > 0 && responseStr.indexOf("<error") != -1
													&& responseStrOrg.indexOf("</error>") != -1)
											{
												// The first error element of the post response is
												// cut out; 8 is the length of "</error>". It is then
												// inserted right after the first closing error tag
												// of the earlier response, so both messages are
												// returned together. An earlier response without an
												// error element leaves the post response whole.
												responseStr = responseStr.substring(responseStr.indexOf("<error"), (responseStr.indexOf("</error>") + 8));

												BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() responseStr2 :[" + responseStr + "]");
												StringBuffer respBuff = new StringBuffer(responseStrOrg);
												respBuff.insert((responseStrOrg.indexOf("</error>") + 8), responseStr);
												responseStr = respBuff.toString();
											}
										}
										else
										{
											responseStr = responseStrOrg;
										}
									}
									else
									{
										BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() No such " + postEventCode
												+ " found, check the dabase entry");
									}
								}
							}
						}

						// Status is set back to Success for this record before its response is
						// scanned for errors.
						status = "Success";

						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() responseStr.indexOf(\"<Errors>\") :[" + responseStr.indexOf("<Errors>") + "]");
						if (responseStr.indexOf("<Errors>") != -1)
						{
							boolean isErrorNodeExist = new E12GenericUtility().isErrorNodeFound(responseStr);
							BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() isErrorNodeExist :[" + isErrorNodeExist + "]");

							if (isErrorNodeExist)
							{
								BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() actionTitle :[" + actionTitle + "]");
								if (actionTitle != null && actionTitle.length() > 0)
								{
									status = "Failed to " + actionTitle;
								}
								else
								{
									status = "Failed";
								}
								BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() status :[" + status + "]");
							}
							// genericUtility here is the instance created before the record loop.
							org.w3c.dom.Document doc = genericUtility.getDocument(responseStr);
							org.w3c.dom.NodeList errorList = doc.getElementsByTagName("error");
							int errorListLen = errorList.getLength();
							String message = "";

							BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() errorListLen :[" + errorListLen + "]");
							for (int errorCtr = 0; errorCtr < errorListLen; errorCtr++)
							{

								org.w3c.dom.Node curStatusNode = errorList.item(errorCtr);
								String errorType = errorList.item(errorCtr).getAttributes().getNamedItem("type").getNodeValue();

								org.w3c.dom.NodeList statusDataNodList = curStatusNode.getChildNodes();
								int statusDataNodListLen = statusDataNodList.getLength();
								for (int stCnt = 0; stCnt < statusDataNodListLen; stCnt++)
								{
									org.w3c.dom.Node dataNode = statusDataNodList.item(stCnt);
									String dataNodeName = dataNode.getNodeName();
									if (dataNode.getFirstChild() != null)
									{
										if ("message".equals(dataNodeName))
										{
											// Every message text is replaced by the reference id
											// and status, for example "A1 - Failed to Confirm".
											message = refId + " - " + status;
											dataNode.getFirstChild().setNodeValue(message);
										}
									}
								}
							}
							BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() responseStr :[" + responseStr + "]");
							// The document with the rewritten messages is serialized back into
							// responseStr.
							responseStr = genericUtility.serializeDom(doc);
							// When validation passed, the rewritten document is saved in
							// responseStrOrg, which is what the final_status step parses, and
							// responseStr is rebuilt from its error elements.
							if (!errorInValidation)
							{
								responseStrOrg = responseStr;
								Document currentDetailNode = new E12GenericUtility().parseString(responseStr);
								BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() currentDetailNode :[" + currentDetailNode + "]");
								String finalRespStr = "";

								NodeList errorNodeList = null;
								int errorNodeListLen = 0;
								E12GenericUtility genericutility = new E12GenericUtility();
								if (responseStr != null && responseStr.length() > 0)
								{
									errorNodeList = genericutility.parseString(responseStr).getElementsByTagName("error");
								}
								if (errorNodeList != null)
								{
									errorNodeListLen = errorNodeList.getLength();
								}
								// The i-th message, description and trace elements are paired with
								// the i-th error by position. Prompt and warning errors become
								// Message elements; every other error gets its own Errors wrapper.
								for (int i = 0; i < errorNodeListLen; i++)
								{
									if (currentDetailNode.getElementsByTagName("error").item(i) != null)
									{
										Node errorNode = currentDetailNode.getElementsByTagName("error").item(i);
										Node typeNode = errorNode.getAttributes().getNamedItem("type");
										String typeNodeValue = typeNode.getNodeValue();
										Node erroIdNode = errorNode.getAttributes().getNamedItem("id");
										String errorIdNodeValue = erroIdNode.getNodeValue();
										Node columnNode = errorNode.getAttributes().getNamedItem("column_name");
										String columnVlaue = "";
										if (columnNode != null)
										{
											columnVlaue = columnNode.getNodeValue();
										}
										BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() In  on finsih columnVlaue :[" + columnVlaue + "]");
										if ("P".equalsIgnoreCase(typeNodeValue) || "W".equalsIgnoreCase(typeNodeValue))
										{

											finalRespStr += "<Message type=\"" + typeNodeValue + "\"" + " id=\"" + errorIdNodeValue + "\"" + " column_name=\"" + columnVlaue
													+ "\"" + ">";
											finalRespStr += new E12GenericUtility().serializeDom(currentDetailNode.getElementsByTagName("message").item(i));
											if (currentDetailNode.getElementsByTagName("description").item(i) != null)
											{
												finalRespStr += new E12GenericUtility().serializeDom(currentDetailNode.getElementsByTagName("description").item(i));
											}
											if (currentDetailNode.getElementsByTagName("trace").item(i) != null)
											{
												finalRespStr += new E12GenericUtility().serializeDom(currentDetailNode.getElementsByTagName("trace").item(i));
											}
											finalRespStr += "</Message>";
										}

										else
										{
											finalRespStr += "<Errors>";
											finalRespStr += new E12GenericUtility().serializeDom(currentDetailNode.getElementsByTagName("error").item(i));
											finalRespStr += "</Errors>";
										}
										// responseStr takes the text accumulated so far on each
										// pass; with no error element it keeps the serialized
										// document.
										responseStr = finalRespStr;
									}
								}
								BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() reponsstr after remove error tag :[" + responseStr + "]");
							}
						}
						// The audit entry receives this record's status and response only when an
						// audit entry was written.
						if (!"".equalsIgnoreCase(auditTranId))
						{
							auditTrailExt.updateAuditResponse(auditTranId, status, responseStr, userInfo);
						}
					}

					if (responseStr != null && responseStr.length() > 0)
					{

						// Strip the <?xml ...?> header before appending
						if (responseStr.indexOf("<?xml") != -1)
						{
							// The XML declaration is removed before appending: "<?xml
							// version=\"1.0\"?><Root>..." becomes "<Root>...", which keeps the
							// combined document well formed.
							responseStrBuff.append(responseStr.substring(responseStr.indexOf("?>") + 2));
						}
						else
						{
							responseStrBuff.append(responseStr);
						}

						String trace = "";
						String message = "";
						String description = "";
						org.w3c.dom.Document doc = null;

						String colName = "";
						String colValue = "";
						String dbColValue = "";
						// External general and parameter entities are turned off and entity
						// references are left unexpanded before the response is parsed.
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						dbf.setExpandEntityReferences(false);
						DocumentBuilder db = dbf.newDocumentBuilder();

						if (errorInValidation)
						{
							doc = db.parse(new ByteArrayInputStream(responseStr.getBytes(CommonConstants.ENCODING)));
						}
						else
						{
							doc = db.parse(new ByteArrayInputStream(responseStrOrg.getBytes(CommonConstants.ENCODING)));
						}
						org.w3c.dom.NodeList errorList = doc.getElementsByTagName("error");
						int errorListLen = errorList.getLength();
						// Each error element adds one final_status block and one additionInfo
						// block to the output.
						for (int errorCtr = 0; errorCtr < errorListLen; errorCtr++)
						{
							responseStrBuff.append("<final_status>\n<ref_id><![CDATA[" + refId + "]]></ref_id>");
							String errorType = errorList.item(errorCtr).getAttributes().getNamedItem("type").getNodeValue();
							// Type E gives "Failed to" plus the title, or just "Failed" without a
							// title; W gives "Warning"; any other type leaves status unchanged.
							if (errorType != null && "E".equals(errorType))
							{
								if (actionTitle != null && actionTitle.length() > 0)
								{
									status = "Failed to " + actionTitle;
								}
								else
								{
									status = "Failed";
								}
							}
							else if (errorType != null && "W".equals(errorType))
							{
								status = "Warning";
							}
							else
							{
								BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() status = line no 817 " + status);
							}
							if (status != null && status.length() > 0)
							{
								responseStrBuff.append("\n" + "<status><![CDATA[" + status + "]]></status>\n");
							}

							org.w3c.dom.Node curStatusNode = errorList.item(errorCtr);

							Element element = (Element) errorList.item(errorCtr);
							colName = E12GenericUtility.checkNull(element.getAttribute("column_name"));
							colValue = E12GenericUtility.checkNull(element.getAttribute("column_value"));

							// A column value is reported only when it equals the value of that
							// column in this object's TRANSETUP row; otherwise an empty colValue
							// is written.
							if (colName.trim().length() > 0)
							{
								dbColValue = dbAccess.getDBColumnValue("TRANSETUP", colName, "TRAN_WINDOW= 'w_" + escapeSqlLiteral(objName) + "'", transDB);
							}
							if (colValue.trim().equals(dbColValue))
							{
								colValue = dbColValue;
							}
							else
							{
								colValue = "";

							}
							BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() colName ::: line no 836 " + colName);
							BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() colValue ::: line no 837 " + colValue);

							org.w3c.dom.NodeList statusDataNodList = curStatusNode.getChildNodes();
							int statusDataNodListLen = statusDataNodList.getLength();
							for (int stCnt = 0; stCnt < statusDataNodListLen; stCnt++)
							{
								org.w3c.dom.Node dataNode = statusDataNodList.item(stCnt);
								String dataNodeName = dataNode.getNodeName();
								if (dataNode.getFirstChild() != null)
								{
									String dataNodeValue = (dataNode.getFirstChild()).getNodeValue();
									if ("message".equals(dataNodeName))
									{
										message = dataNodeValue;
									}
									else if ("description".equals(dataNodeName))
									{
										description = dataNodeValue;
									}
									else if ("trace".equals(dataNodeName))
									{
										trace = dataNodeValue;
									}
								}
							}
							// The message, trace and description texts are wrapped in CDATA
							// sections.
							responseStrBuff.append("\n" + "<message><![CDATA[" + message + "]]></message>\n");
							responseStrBuff.append("\n" + "<trace><![CDATA[" + trace + "]]></trace>\n");
							responseStrBuff.append("\n" + "<description><![CDATA[" + description + "]]></description>\n");
							responseStrBuff.append("\n" + "</final_status>");
							responseStrBuff.append("<additionInfo>");
							responseStrBuff.append("<colName><![CDATA[" + colName + "]]></colName>\n");
							responseStrBuff.append("<colValue><![CDATA[" + colValue + "]]></colValue>\n");
							responseStrBuff.append("</additionInfo>");
						}
					}

					BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() STATUS :: line no 872" + status);

					// Records whose status was changed by an error skip the follow-up action and
					// both JMS messages.
					if ("Success".equalsIgnoreCase(status))
					{
						int workFlowOp = 0;
						// generateRandomNo yields 1 to 1,000,000,000; the number serves as the
						// editor id in the follow-up map key and as the last field of
						// FOLLOWUP_ACTIONS.
						String coreModelID = generateRandomNo() + "";
						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() coreModelID - [" + coreModelID + "]");

						String columnName = "WORKFLOW_OPT";
						String tableName = "TRANSETUP";

						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() .doPost() ObjName : " + objName);

						String condition = " TRAN_WINDOW ='w_" + escapeSqlLiteral(objName.trim()) + "' ";
						String workFlowOpt = dbAccess.getDBColumnValue(tableName, columnName, condition, userInfo.getTransDB());
						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() workFlowOpt::" + workFlowOpt);
						// A blank WORKFLOW_OPT leaves 0; a non-numeric value throws
						// NumberFormatException, which reaches the outer handler and ends the
						// whole call.
						if (workFlowOpt.length() > 0)
						{
							workFlowOp = Integer.parseInt(workFlowOpt);
						}
						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() workFlowOp::" + workFlowOp);

						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() tranID - [" + refId + "]");

						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() userInfo - [" + userInfo + "]");

						if (refId != null && refId.length() > 0)
						{
							// Only workflow option 4 registers a follow-up action.
							if (workFlowOp == 4)
							{
								addFollowUpAction(userId, coreModelID, refId, objName, userInfo);
							}
						}

						// Dirty data model update and follow-up actions are sent over JMS
						try
						{
							String dataString = new E12GenericUtility().serializeDom(dataDom);

							BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() UPDATE_DIRTY_DATAMODEL pkFieldNames:[" + pkNames + "]" + "actionTitle[" + actionTitle + "]");
							BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() :: this.objFromInfoMap.size():[" + objFromInfoMap.size() + "]");

							// Fields are joined by "!~~!" in the order object name, record XML,
							// number of forms and user info text.
							String jmsData = objName + "!~~!" + dataString + "!~~!" + objFromInfoMap.size() + "!~~!" + userInfo.toString();

							JMSSender jmsSender = new JMSSender(userInfo);
							jmsSender.getMessage().setJMSType("UPDATE_DIRTY_DATAMODEL");
							jmsSender.send(jmsData);

							BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() .doPost() pkFieldNames:[" + pkNames + "]" + "actionTitle[" + actionTitle + "]");
							// Fields follow in this order: record XML, object name, "1", key
							// names, reference id, action title, extra parameters, user info text
							// and the random model id.
							jmsData = dataString + "!~~!" + objName + "!~~!" + "1" + "!~~!" + pkNames + "!~~!" + refId + "!~~!" + actionTitle + "!~~!"
									+ XTRA_PARAMS + "!~~!" + userInfo.toString() + "!~~!" + coreModelID;

							jmsSender = new JMSSender(userInfo);
							jmsSender.getMessage().setJMSType("FOLLOWUP_ACTIONS");
							jmsSender.send(jmsData);
						}
						catch (ITMException itme)
						{
							BaseLogger.log("0", userInfo, null, "TransactionActionJB.getActionData() JMS ITMException :[" + itme.getMessage() + "]");
						}
						catch (Exception ex)
						{
							BaseLogger.log("0", userInfo, null, "TransactionActionJB.getActionData() JMS Exception :[" + E12GenericUtility.getStackTrace(ex) + "]");
						}
					}

					// This closes the record's event log entry with its final status and the
					// current time as the end time.
					if (userEventLogEJB != null && userInfo != null)
					{
						userEventLogEJB.updateEventLog(userInfo.getLoginCode(), objName, userInfo.getSesstionId(), tempEditorId, actionTitle, currentEventCode, startTime,
								new java.util.Date(), pkNames, refId, status, "US", "");
					}
					else
					{
						BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() ============ User info is null then never create event log in .java file ");
					}
				}
				// This runs once after the loop and uses the editor id of the last record that was
				// processed.
				if (userInfo != null)
				{
					EventLogInfoBean eventInfoBean = new EventLogInfoBean(userInfo.getLoginCode());
					eventInfoBean.removeEditorActivity(objName, userInfo.getSesstionId(), tempEditorId, userInfo.getTransDB());
				}
			}

			responseStrBuff.append("</Root>\n");
			responseStr = responseStrBuff.toString();

			// Start and end are formatted from the same moment, so the info log shows one time
			// twice and the fixed operation text "Comfirm".
			Calendar cal = Calendar.getInstance();
			java.text.SimpleDateFormat formatter = new SimpleDateFormat(CommonConstants.DISP_DATETIME_FORMAT);
			String currentDateTime = formatter.format(cal.getTime());
			// log info.
			BaseLogger.info("UserId : " + userInfo.getLoginCode() + ", " + "Obj Name : " + objName + ", " + "Login site : " + userInfo.getSiteCode() + ", " + "Operation : "
					+ "Comfirm" + " , " + "Opr Start : " + currentDateTime + ", " + "Opr End : " + currentDateTime + ", " + "Terminal : " + userInfo.getRemoteHost());

			if ((CommonConstants.TOMCAT_HOME == null) || (CommonConstants.TOMCAT_HOME.trim().length() == 0))
			{
				CommonConstants.setIBASEHOME();
			}
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() CONTENT_ENCODING :" + CommonConstants.CONTENT_ENCODING);
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() CommonConstants.ENCODING [" + CommonConstants.ENCODING + "]");
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() CommonConstants.CONTENT_ENCODING [" + CommonConstants.CONTENT_ENCODING + "]");

			dbAccess = null;
		}
		catch (ITMException itme)
		{
			// The event log entry is marked Exception using the raw token of the record in
			// progress.
			if (userEventLogEJB != null && userInfo != null)
			{
				ITMException ie = new ITMException(itme);
				userEventLogEJB.updateEventLog(userInfo.getLoginCode(), objName, userInfo.getSesstionId(), tempEditorId, actionTitle, currentEventCode, startTime,
						new java.util.Date(), pkNames, temprefId, "Exception", "US", ie.getMessage());
			}

			itme.printStackTrace();
			String itmExpMsg = itme.getMessage();
			status = "Exception";
			try
			{
				if (!"".equalsIgnoreCase(auditTranId))
				{
					String currentResp = "";
					// The audit entry gets at most the first 1000 characters of the message.
					if (itmExpMsg.length() > 1000)
					{
						currentResp = itmExpMsg.substring(0, 1000);
					}
					else
					{
						currentResp = itmExpMsg;
					}
					auditTrailExt.updateAuditResponse(auditTranId, status, currentResp, userInfo);
				}
				BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() .doPost() : ITMException Msg[" + itmExpMsg + "]");
				// The exception message becomes the whole return value, replacing any output
				// collected for earlier records.
				responseStr = itmExpMsg;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.getActionData() .doPost() : Exception Msg[" + e.getMessage() + "]");
			e.printStackTrace();
			try
			{
				E12GenericUtility genericUtility = new E12GenericUtility();
				if (userEventLogEJB != null && userInfo != null)
				{
					ITMException ie = new ITMException(e);
					userEventLogEJB.updateEventLog(userInfo.getLoginCode(), objName, userInfo.getSesstionId(), tempEditorId, actionTitle, currentEventCode, startTime,
							new java.util.Date(), pkNames, temprefId, "Exception", "US", ie.getMessage());
				}

				String errMsg = "";
				// The error string built from the exception becomes the return value, and its
				// first 1000 characters go to the audit entry.
				errMsg = genericUtility.createErrorString(e);
				status = "Exception";
				if (!"".equalsIgnoreCase(auditTranId))
				{
					String currentResp = "";
					if (errMsg.length() > 1000)
					{
						currentResp = errMsg.substring(0, 1000);
					}
					else
					{
						currentResp = errMsg;
					}
					auditTrailExt.updateAuditResponse(auditTranId, status, currentResp, userInfo);
				}

				BaseLogger.log("0", userInfo, null, "TransactionActionJB.getActionData(): Exception errMsg[" + errMsg + "]");
				BaseLogger.log("0", userInfo, null, "TransactionActionJB.getActionData():==>" + e.getMessage());
				responseStr = errMsg;
			}
			catch (Exception ex)
			{
				// A message containing "Posted content" drops its "java.io.IOException:" prefix
				// and gains "Exception:", so "java.io.IOException: Posted content..." becomes
				// "Exception: Posted content...".
				String msg = ex.toString();
				if (ex != null && ex.toString().contains("Posted content"))
				{
					msg = msg.replace("java.io.IOException:", "");
					msg = "Exception:" + msg;
				}
				BaseLogger.log("0", null, null, "TransactionActionJB.getActionData() : Exception[" + ex.getMessage() + "]");
				responseStr = msg;
				ex.printStackTrace();
			}
		}
		finally
		{
			// Closing errors are ignored, so a failed close never replaces the response built
			// above.
			try
			{
				if (rsEvent != null)
				{
					rsEvent.close();
					rsEvent = null;
				}
				if (pstmtEvent != null)
				{
					pstmtEvent.close();
					pstmtEvent = null;
				}

				if (conn != null)
				{
					conn.close();
					conn = null;
				}
			}
			catch (Exception e)
			{

			}
		}

		BaseLogger.log("0", null, null, "TransactionActionJB.getActionData() responseStr:::::::::[" + responseStr + "]");
		return (responseStr);
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private String escapeSqlLiteral(String value)
	{
		// "O'Neil" becomes "O''Neil"; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Calls a SOAP operation through Axis, using the service code as the endpoint and passing five
	 * string arguments; any failure, including a malformed URL, is rethrown wrapped in
	 * ITMException.
	 */
	private String invokeService(String objName, String serviceUri, String methodName, String tranId, String compType, String compName, String xtraParams,
			String forcedFlag, UserInfoBean userInfo) throws ITMException
	{
		String returnStr = "";
		try
		{
			org.apache.axis.client.Service service = new org.apache.axis.client.Service();
			org.apache.axis.client.Call call = (org.apache.axis.client.Call) service.createCall();
			String endpoint = serviceUri;
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.invokeService() Service url before :[" + endpoint + "]");
			// A relative endpoint is prefixed with AXIS_HOME, so "svc/Act" becomes AXIS_HOME
			// followed by "svc/Act"; anything starting with "http", including "https", is used as
			// given.
			if (!endpoint.startsWith("http"))
			{
				if ((CommonConstants.AXIS_HOME == null) || (CommonConstants.AXIS_HOME.length() == 0))
				{
					CommonConstants.setIBASEHOME();
				}
				endpoint = CommonConstants.AXIS_HOME + endpoint;
			}
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.invokeService() Service url after :[" + endpoint + "]");
			call.setTargetEndpointAddress(new java.net.URL(endpoint));
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.invokeService() Service method name :" + methodName + ":");
			// The operation name and the SOAPAction URI are both built from the method name in the
			// same fixed namespace.
			call.setOperationName(new javax.xml.namespace.QName("http://NvoServiceurl.org", methodName));
			call.setUseSOAPAction(true);
			call.setSOAPActionURI("http://NvoServiceurl.org/" + methodName);
			String name = null;
			int noOfArgs = 5;
			Object[] objArr = new Object[noOfArgs];
			// Parameter names are sent in lower case, such as "component_type", and each
			// addParameter call sits in the same order as its slot in objArr.
			name = "COMPONENT_TYPE".toLowerCase();
			call.addParameter(new javax.xml.namespace.QName("http://NvoServiceurl.org", name), org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
			objArr[0] = compType;
			name = "COMPONENT_NAME".toLowerCase();
			call.addParameter(new javax.xml.namespace.QName("http://NvoServiceurl.org", name), org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
			objArr[1] = compName;
			name = "tran_id";

			call.addParameter(new javax.xml.namespace.QName("http://NvoServiceurl.org", name), org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
			objArr[2] = tranId;
			name = "XTRA_PARAMS".toLowerCase();
			call.addParameter(new javax.xml.namespace.QName("http://NvoServiceurl.org", name), org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
			objArr[3] = xtraParams;
			name = "FORCED_FLAG".toLowerCase();
			call.addParameter(new javax.xml.namespace.QName("http://NvoServiceurl.org", name), org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
			objArr[4] = forcedFlag;
			call.setReturnType(org.apache.axis.encoding.XMLType.XSD_STRING);

			BaseLogger.log("3", userInfo, null, "TransactionActionJB.invokeService() Invoking service :" + endpoint + ":..........");
			// The reply is cast to String, matching the XSD string return type set above.
			returnStr = (String) call.invoke(objArr);
		}
		catch (Exception e)
		{
			System.err.println("TransactionActionJB.invokeService() Exception : :executeSystemEvent :==>\n" + e.getMessage());
			throw new ITMException(e);
		}

		BaseLogger.log("3", userInfo, null, "TransactionActionJB.invokeService() Returning result string of event :[" + returnStr + "]");
		return returnStr;
	}

	/**
	 * Reaches a remote component over CORBA: the provider URL comes from the first PROVIDER_URL
	 * element of setting/jagserver.xml, a session opens with the NVO_USER and NVO_PASSWORD
	 * settings, and gbf_post is called by reflection.
	 */
	private String callNVO(String componentName, String tranId, String xtraParams, String forcedFlag, String methodName, UserInfoBean userInfo) throws ITMException
	{
		BaseLogger.log("3", userInfo, null, "TransactionActionJB.callNVO() Calling NVO .................");
		String returnValue = null;
		webitm4.nvo_business_object_win_methods comp = null;
		try
		{
			javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
			org.w3c.dom.Document doc = db.parse(CommonConstants.APPLICATION_CONTEXT + File.separator + "setting" + File.separator + "jagserver.xml");

			org.w3c.dom.NodeList nlProURL = doc.getElementsByTagName(new String("PROVIDER_URL"));
			org.w3c.dom.Node ndProURL = nlProURL.item(0);
			String PROVIDER_URL = ndProURL.getFirstChild().getNodeValue();

			java.util.Properties props = new java.util.Properties();
			props.put("org.omg.CORBA.ORBClass", "com.sybase.CORBA.ORB");
			org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init((String[]) null, props);
			org.omg.CORBA.Object object = orb.string_to_object(PROVIDER_URL);
			SessionManager.Manager manager = SessionManager.ManagerHelper.narrow(object);
			// A missing password setting is turned into an empty string by checkNull before the
			// session is created.
			SessionManager.Session session = manager.createSession(CommonConstants.getSetting("NVO_USER"), E12GenericUtility.checkNull(CommonConstants.getSetting("NVO_PASSWORD")));
			object = session.lookup("webitm4/" + "nvo_business_object_win_methods");
			SessionManager.Factory factory = SessionManager.FactoryHelper.narrow(object);
			object = factory.create();
			comp = webitm4.nvo_business_object_win_methodsHelper.narrow(object);

			BaseLogger.log("3", userInfo, null, "TransactionActionJB.callNVO() NVO found !!!!!!!!!");
			Object metObj;

			Class classObj = Class.forName("webitm4" + "._st_" + "nvo_business_object_win_methods");
			int noOfArgs = 4;
			Class[] paramSpec = new Class[noOfArgs];
			String[] params = new String[noOfArgs];
			Class stringClass = Class.forName("java.lang.String");
			paramSpec[0] = stringClass;
			paramSpec[1] = stringClass;
			paramSpec[2] = stringClass;
			paramSpec[3] = stringClass;

			// Only the text after the first dot is passed: "lib.comp" gives "comp", and a name
			// without a dot is passed whole.
			params[0] = componentName.substring(componentName.indexOf(".") + 1);
			params[1] = tranId;
			params[2] = xtraParams;
			params[3] = forcedFlag;

			// The methodName argument is overwritten, so every call goes to gbf_post whatever the
			// configuration says.
			methodName = "gbf_post";

			metObj = classObj.getMethod(methodName, paramSpec);
			((java.lang.reflect.Method) metObj).setAccessible(true);
			returnValue = (String) ((java.lang.reflect.Method) metObj).invoke(comp, params);
		}
		catch (Exception e)
		{
			System.err.println("TransactionActionJB.callNVO() Exception : :callNVO :\n" + e.getMessage());
			e.printStackTrace();
			throw new ITMException(e);
		}
		catch (Throwable t)
		{
			System.err.println("TransactionActionJB.callNVO() Throwable : :callNVO :\n" + t.getMessage());
			t.printStackTrace();
		}
		finally
		{
			try
			{
				// The finally block only drops the local reference to the component.
				if (comp != null)
				{
					comp = null;
				}
			}
			catch (Exception e)
			{
				System.err.println("Exception : : removing NVO:\n" + e.getMessage());
				e.printStackTrace();
				throw new ITMException(e);
			}
		}
		BaseLogger.log("0", null, null, "TransactionActionJB.callNVO() Returning result string of event :[" + returnValue + "]");
		return returnValue;
	}

	/**
	 * Logs each request parameter name and value, using the user info stored in the session under
	 * USER_INFO.
	 */
	private void debug(HttpServletRequest request)
	{
		Enumeration paramNames = request.getParameterNames();
		UserInfoBean userInfo = (UserInfoBean) request.getSession().getAttribute("USER_INFO");

		while (paramNames.hasMoreElements())
		{
			String param = (String) paramNames.nextElement();

			BaseLogger.log("3", userInfo, null, "TransactionActionJB.debug() Parameter Name:" + param);
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.debug() Parameter Value:" + request.getParameter(param));
		}
	}

	/**
	 * KeyFields from dwObject
	 * 
	 * @return String
	 *****************************************************************************/
	private String getHeaderPKFieldNames(String objName, UserInfoBean userInfo) throws Exception
	{
		// The names come from form 1 and each is followed by a colon: ["tran_id","site"] gives
		// "tran_id:site:".
		DWObject dwObj = getDWObject(objName, 1, userInfo);
		ArrayList primaryKeyLogNameList = dwObj.getPrimaryKeyLogNameList();	
		StringBuffer headerPKFieldNamesBuff = new StringBuffer();
		for (int i = 0; i < primaryKeyLogNameList.size(); i++)
		{
			headerPKFieldNamesBuff.append((String) primaryKeyLogNameList.get(i)).append(":");
		}
		return headerPKFieldNamesBuff.toString();
	}

	/**
	 * Dataypes from DwObject
	 * 
	 * @return String
	 ****************************************************************************/
	private String getHeaderPKFieldTypes(String objName, UserInfoBean userInfo) throws Exception
	{
		// Builds the same colon-ended list as the names method, but from the key data types of
		// form 1.
		DWObject dwObj = getDWObject(objName, 1, userInfo);
		BaseLogger.log("3", userInfo, null, "TransactionActionJB.getHeaderPKFieldTypes() print dwObj" + dwObj);
		ArrayList primaryKeyDataTypeList = dwObj.getPrimaryKeyDataTypeList();
		BaseLogger.log("3", userInfo, null, "TransactionActionJB.getHeaderPKFieldTypes() print primaryKeyDataTypeList" + primaryKeyDataTypeList);
		StringBuffer headerPKFieldDataTypesBuff = new StringBuffer();
		BaseLogger.log("3", userInfo, null, "TransactionActionJB.getHeaderPKFieldTypes() print headerPKFieldDataTypesBuff" + headerPKFieldDataTypesBuff);
		for (int i = 0; i < primaryKeyDataTypeList.size(); i++)
		{
			headerPKFieldDataTypesBuff.append((String) primaryKeyDataTypeList.get(i)).append(":");
		}
		BaseLogger.log("3", userInfo, null, "TransactionActionJB.getHeaderPKFieldTypes() print headerPKFieldDataTypesBuff" + headerPKFieldDataTypesBuff);
		return headerPKFieldDataTypesBuff.toString();
	}

	/**
	 * method to regain DWObject
	 * 
	 * @param formNo
	 * @return {@link DWObject}
	 * @throws ITMException
	 */
	private DWObject getDWObject(String objName, int formNo, UserInfoBean userInfo) throws ITMException
	{
		// Loads form metadata by file name: the object name, "2", then the form's FORM_NAME, or
		// the form number when none is found. Object "abc", form 1 with no name, gives "abc21"; a
		// form name "frm_x" gives "abc2frm_x".
		DWObject dwObject = null;
		try
		{
			// Loading metadata at run time
			String metaDataFileName = "";
			String formName = "";
			if (objFromInfoMap != null)
			{
				// objFromInfoMap is keyed by object context, which is looked up here by the form
				// number as text, such as "1".
				formName = getObjPropValue(formNo + "", "FORM_NAME");
			}
			metaDataFileName = objName + "2" + formNo;
			if (formName != null && formName.trim().length() > 0 && !"null".equalsIgnoreCase(formName))
			{
				metaDataFileName = objName + "2" + formName;
			}

			DWFactory dws = new DWFactory(userInfo);
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.getDWObject() print dws" + dws);
			dwObject = dws.getDataWindow(metaDataFileName);
		}
		catch (Exception e)
		{
			WorkflowLogger.info("Exception :SignManagerEJB :getDWObject :" + e);
			throw new ITMException(e);
		}
		BaseLogger.log("3", userInfo, null, "TransactionActionJB.getDWObject() print dwObject" + dwObject);
		return dwObject;
	}

	/**
	 * Looks up the component in JNDI as "ibase/<name>/local", sets its user info and calls the
	 * configured method, or "confirm" when none is set, with tranId, xtraParams and forcedFlag as
	 * strings.
	 */
	private String callEJB(String componentName, String tranId, String xtraParams, String forcedFlag, String methodName, UserInfoBean userInfo) throws ITMException
	{
		BaseLogger.log("2", userInfo, null, " :::: Calling EJB.................");
		String returnValue = null;
		try
		{
			Class<?>[] paramSpec = new Class<?>[3];
			Class<?> stringClass = Class.forName("java.lang.String");
			Object[] params = new Object[3];
			paramSpec[0] = stringClass;
			paramSpec[1] = stringClass;
			paramSpec[2] = stringClass;
			params[0] = tranId;
			params[1] = xtraParams;
			params[2] = forcedFlag;

			String tranDB = userInfo.getTransDB();
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.callEJB tranDB :[" + tranDB + "]");
			if (methodName == null || methodName.trim().length() <= 0)
			{
				methodName = "confirm";
			}
			Class classObj = null;
			// Obtaining context
			AppConnectParm appConnect = new AppConnectParm();
			Properties p1 = appConnect.getProperty();

			InitialContext ctx = new InitialContext(p1);

			String lookUpName = "ibase/" + componentName + "/" + "local";
			ActionHandlerLocal actionHandlerComp = (ActionHandlerLocal) ctx.lookup(lookUpName);
			actionHandlerComp.setUserInfo(userInfo);
			// The method is looked up on the runtime class, so it can be any public method of that
			// class with three String parameters.
			classObj = Class.forName(actionHandlerComp.getClass().getName());
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.callEJB() Confirm EJB found !!!!!!!!!");

			BaseLogger.log("3", userInfo, null, "TransactionActionJB.callEJB() methodName [" + methodName + "]");

			Method metObj = classObj.getMethod(methodName, paramSpec);
			metObj.setAccessible(true);
			returnValue = (String) metObj.invoke(actionHandlerComp, params);

			actionHandlerComp = null;
		}
		catch (ITMException itme)
		{
			BaseLogger.log("0", userInfo, null, "TransactionActionJB.callEJB() ITMException:[" + E12GenericUtility.getStackTrace(itme) + "]");
			itme.printStackTrace();
			throw itme;
		}
		catch (java.lang.reflect.InvocationTargetException invTargetExcp)
		{
			// The component's own exception is unwrapped from the reflection wrapper, so the
			// ITMException carries the real cause.
			Exception causedBy = (Exception) invTargetExcp.getCause();
			BaseLogger.log("0", userInfo, null, "TransactionActionJB.callEJB() InvocationTargetException:[" + E12GenericUtility.getStackTrace(invTargetExcp) + "]");
			causedBy.printStackTrace();
			throw new ITMException(causedBy);
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, null, "TransactionActionJB.callEJB() Exception:[" + E12GenericUtility.getStackTrace(e) + "]");
			throw new ITMException(e);
		}

		BaseLogger.log("2", userInfo, null, "TransactionActionJB.callEJB() Returning result string of event :[" + returnValue + "]");
		return returnValue;
	}

	/**
	 * Creates the component from its class name through the no-argument constructor and calls the
	 * configured method, or "confirm" when none is set, with three String arguments.
	 */
	private String callJB(String componentName, String tranId, String xtraParams, String forcedFlag, String methodName, UserInfoBean userInfo) throws ITMException
	{
		BaseLogger.log("2", userInfo, null, " TransactionActionJB.callJB()");
		String returnValue = null;
		try
		{
			Class<?>[] paramSpec = new Class<?>[3];
			Class<?> stringClass = Class.forName("java.lang.String");
			Object[] params = new Object[3];
			paramSpec[0] = stringClass;
			paramSpec[1] = stringClass;
			paramSpec[2] = stringClass;
			params[0] = tranId;
			params[1] = xtraParams;
			params[2] = forcedFlag;

			String tranDB = userInfo.getTransDB();
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.callJB() :[" + tranDB + "]");
			if (methodName == null || methodName.trim().length() <= 0)
			{
				methodName = "confirm";
			}
			Object metObj;
			Class classObj = null;
			// Obtaining context
			AppConnectParm appConnect = new AppConnectParm();
			Properties p1 = appConnect.getProperty();

			InitialContext ctx = new InitialContext(p1);

			// The component is instantiated directly instead of being looked up
			classObj = Class.forName(componentName);

			// The class named in COMP_NAME must be an ActionHandlerEJB, or the cast throws and is
			// wrapped in ITMException.
			ActionHandlerEJB actionHandlerEJB = (ActionHandlerEJB) classObj.newInstance();
			actionHandlerEJB.setUserInfo(userInfo);

			BaseLogger.log("3", userInfo, null, "TransactionActionJB.callJB() Confirm EJB found !!!!!!!!!");
			metObj = classObj.getMethod(methodName, paramSpec);
			((Method) metObj).setAccessible(true);

			returnValue = (String) ((Method) metObj).invoke(actionHandlerEJB, params);

			actionHandlerEJB = null;
		}
		catch (ITMException itme)
		{
			BaseLogger.log("0", userInfo, null, "TransactionActionJB.callJB() ITMException:[" + E12GenericUtility.getStackTrace(itme) + "]");
			itme.printStackTrace();
			throw itme;
		}
		catch (java.lang.reflect.InvocationTargetException invTargetExcp)
		{
			// As in callEJB, the cause of the reflective failure is rewrapped so callers see the
			// component's own exception.
			Exception causedBy = (Exception) invTargetExcp.getCause();
			BaseLogger.log("0", userInfo, null, "TransactionActionJB.callEJB() InvocationTargetException:[" + E12GenericUtility.getStackTrace(invTargetExcp) + "]");
			causedBy.printStackTrace();
			throw new ITMException(causedBy);
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, null, "TransactionActionJB.callJB() Exception:[" + E12GenericUtility.getStackTrace(e) + "]");
			throw new ITMException(e);
		}

		BaseLogger.log("2", userInfo, null, "TransactionActionJB.callJB() Returning result string of event :[" + returnValue + "]");
		return returnValue;
	}

	/**
	 * Asks DBAccessEJB whether separation of duty forbids the user to perform the action;
	 * returns "true" or "false".
	 */
	private String isSepOfDutyApplicable(String objName, String loginUser, String pkValues, String actionCode, String transDB)
	{
		BaseLogger.log("2", null, null, "TransactionActionJB.isSepOfDutyApplicable()::" + "\n objName[" + objName + "] " + "\n loginUser[" + loginUser + "] " + "\n pkValues["
				+ pkValues + "] " + "\n actionCode[" + actionCode + "]");

		String isSepOfDutyValid = "false";

		try
		{
			DBAccessEJB dbAccess = new DBAccessEJB();
			isSepOfDutyValid = String.valueOf(dbAccess.isSepOfDutyApplicable(objName, loginUser, pkValues, actionCode, transDB));
			dbAccess = null;
		}
		catch (Exception e)
		{
			BaseLogger.log("0", null, null, "TransactionActionJB.isSepOfDutyApplicable() Exception :[" + E12GenericUtility.getStackTrace(e) + "]");
			// A failed check returns "true", so the record is refused with INVSEPDUTY rather than
			// allowed.
			isSepOfDutyValid = "true";
		}
		return isSepOfDutyValid;
	}

	/**
	 * Each entry of the list is one form's row as a list, read at positions 0, 14, 15, 16, 18 and
	 * 32. Null parts become empty strings, so type "T", empty parent and screen type, and form
	 * name "F1" are stored as "T;;;F1". An exception stops the loop and leaves the map partly
	 * filled.
	 */
	private void setObjFormInfoMap(ArrayList dbValues)
	{
		try
		{
			for (int i = 0; i < dbValues.size(); i++)
			{
				ArrayList currForm = (ArrayList) dbValues.get(i);
				String title = (String) currForm.get(0);
				String objContext = (String) currForm.get(14);
				String scrType = (String) (currForm.get(15) == null ? "" : currForm.get(15));
				String dbFormType = (String) (currForm.get(16) == null ? "" : currForm.get(16));
				String formName = (String) (currForm.get(32) == null ? "" : currForm.get(32));
				String parentKeyCol = (String) (currForm.get(18) == null ? "" : currForm.get(18));

				BaseLogger.log("3", null, null, "TransactionActionJB.setObjFormInfoMap() objContext :[" + objContext + "]" + ", formName :[" + formName + "]");
				objFromInfoMap.put(objContext, dbFormType + OBJ_INFO_SEPARATOR + parentKeyCol + OBJ_INFO_SEPARATOR + scrType + OBJ_INFO_SEPARATOR + formName);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private String getObjPropValue(String formNo, String objPropName)
	{
		String value = "";

		try
		{
			if (objFromInfoMap == null)
			{
				return "";
			}
			// A missing form number gives null, so split throws, the catch prints it and the
			// method returns "".
			String objFromInfo = objFromInfoMap.get(formNo);

			// Convert it to array String Array for getting individual values
			String[] strArr = objFromInfo.split(OBJ_INFO_SEPARATOR);
			if ("FORM_TYPE".equalsIgnoreCase(objPropName))
			{
				value = strArr != null && strArr.length > 0 ? strArr[0] : "";
			}
			else if ("PARENT_KEY_COL".equalsIgnoreCase(objPropName))
			{
				value = strArr != null && strArr.length > 1 ? strArr[1] : "";
			}
			else if ("SCR_FLAG".equalsIgnoreCase(objPropName))
			{
				value = strArr != null && strArr.length > 2 ? strArr[2] : "";
			}
			else if ("FORM_NAME".equalsIgnoreCase(objPropName))
			{
				// Any other property name leaves the empty default.
				value = strArr != null && strArr.length > 3 ? strArr[3] : "";
			}
			BaseLogger.log("3", null, null, "TransactionActionJB.getObjPropValue() objPropName :[" + objPropName + "]" + " value :[" + value + "]");

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return value;
	}

	private int generateRandomNo()
	{
		int randNo = -1;

		// Math.random is in [0,1), so the product truncates to 0 through 999,999,999 and adding 1
		// gives 1 through 1,000,000,000.
		randNo = (int) (Math.random() * 1000000000) + 1;

		return randNo;
	}

	// Registers a pending workflow follow-up action and triggers it
	private void addFollowUpAction(String userId, String editorId, String tranID, String objName, UserInfoBean userInfo)
	{
		try
		{
			String pendingWrkflwMapKey = userId + "~" + editorId;
			String pendingWrkflwMapValue = objName + "~" + tranID;

			BaseLogger.log("3", userInfo, null, "TransactionActionJB.addFollowUpAction() pendingWrkflwMapKey::" + pendingWrkflwMapKey);
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.addFollowUpAction() pendingWrkflwMapValue::" + pendingWrkflwMapValue);

			Map<String, String> pendingWrkflwMap = new HashMap<String, String>();

			if (servletContext.getAttribute("pendingWrkflwMap") != null)
			{
				pendingWrkflwMap = (Map<String, String>) servletContext.getAttribute("pendingWrkflwMap");

				BaseLogger.log("3", userInfo, null, "TransactionActionJB.addFollowUpAction() pendingWrkflwMap::" + pendingWrkflwMap);

				// The map taken from the servlet context is changed in place, so the entry is
				// visible to followUpAction and to anything else that reads the same attribute.
				if (pendingWrkflwMap != null)
					pendingWrkflwMap.put(pendingWrkflwMapKey, pendingWrkflwMapValue);

				AppConnectParm appConnect = new AppConnectParm();
				Properties p1 = appConnect.getProperty();
				InitialContext ctx = new InitialContext(p1);
				E12FollowUpActionEJB followUpActionLocal = new E12FollowUpActionEJB();

				BaseLogger.log("3", userInfo, null, "TransactionActionJB.addFollowUpAction() pendingWrkflwMapKey::" + pendingWrkflwMapKey);

				// The follow-up is started with the key just added, the servlet context and the
				// user info; the JNDI context created above is not passed to it.
				followUpActionLocal.followUpAction(pendingWrkflwMapKey, servletContext, userInfo);
			}
			BaseLogger.log("3", userInfo, null, "TransactionActionJB.addFollowUpAction() pendingWrkflwMap - " + servletContext.getAttribute("pendingWrkflwMap"));
		}
		catch (Exception e)
		{
			// Failures are logged and printed only, so the calling action result is not affected.
			BaseLogger.log("0", userInfo, null, "TransactionActionJB.addFollowUpAction() Exception - " + e.getMessage());
			e.printStackTrace();
		}
	}

}
