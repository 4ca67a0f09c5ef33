/*
 * Serves an external-application authentication API. It covers login that issues a JWT, logout,
 * storing a token in the user's channel row, exchanging a token for a short-lived one, and writing
 * posted text or uploaded files under the server's dump folder. The entry points mostly follow one
 * order: request check, resolve a UserInfoBean, check the daily API call limit, look up the
 * application by app id, then validate any passed token with that application's shared key before
 * doing the work. Results come back as JSON objects carrying a status and a results message, many
 * of them taken from the utility messages bundle. The userInfo field is filled by the first call
 * that finds it null and reused by later calls on the same instance. The token exchange and file
 * endpoints also append one line per call to a daily log file.
 */
package ibase.webitm.utility;

import ibase.bean.EventLogInfoBean;
import ibase.bean.ExtAuthApplicationBean;
import ibase.bean.ExtAuthRespBean;
import ibase.ejb.CommonDBAccessEJB;
import ibase.servlet.Messages;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.CryptographyUtil;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ExtAuthAppServiceUtility {

	/**
	 * Used by generateResponse to parse the authentication XML; the methods that write files
	 * create their own local instance under the same name.
	 */
	private E12GenericUtility genericUtility = new E12GenericUtility();
	/**
	 * Shared per instance. Login fills it from the user code, and Logout, tokenExchange and
	 * fileWrite fill it from the JWT, each only while it is still null. After the first such call,
	 * later calls on this instance reuse that same bean for the daily limit check.
	 */
	protected UserInfoBean userInfo = null;
	CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
	APIUtility apiUtility = new APIUtility();

	/**
	 * Authenticates a user for an external application and, on success, returns a JWT built for
	 * that application. The JSON always gets results. Most branches also set status, but the VALID
	 * branch writes jwtToken (when one was built) instead of status. Any exception is logged and
	 * rethrown as ITMException.
	 */
	public JSONObject Login(String userCode, String password,
			String isPwdEncrypt, String appId, String isAdminUser,
			HttpServletRequest request) throws ITMException {

		String result = "", status = "";
		JSONObject resultJson = new JSONObject();
		try {
			result = validateRequest(request);
			if (result.equals("valid")) {

				if (userInfo == null)
					userInfo = commonDBAccessEJB.createUserInfo(userCode);
				// The limit check runs before any input is normalised; when it trips, no
				// authentication is attempted and results carries the fixed limit text.
				if (apiUtility.checkDailyAPILimit(userInfo)) {
					status = "Reject";
					result = "Daily API call limit exceeded";
					resultJson.put("status", status);
				} else {
					userCode = E12GenericUtility.checkNull(userCode);
					password = E12GenericUtility.checkNull(password);
					appId = E12GenericUtility.checkNull(appId);
					// A blank isPwdEncrypt defaults to "true" and a blank isAdminUser to "false";
					// both stay strings and are compared case-insensitively later.
					isPwdEncrypt = E12GenericUtility.checkNull(isPwdEncrypt).length() > 0 ? E12GenericUtility.checkNull(isPwdEncrypt)
							: "true";
					RestAPIServiceUtility restapiserviceutility = new RestAPIServiceUtility();
					isAdminUser = restapiserviceutility.checkNull(isAdminUser)
							.length() > 0 ? restapiserviceutility
							.checkNull(isAdminUser) : "false";
					// Both the user code and the app id must be non-blank; otherwise status gets
					// the authFail message and results the notAuthorized message.
					if (userCode.length() > 0 && appId.length() > 0) {
						// The client address prefers the X-Forwarded-For header exactly as sent
						// and falls back to the socket address; it is only recorded in the session
						// trace and the channel update.
						String chgIP = request.getHeader("X-Forwarded-For");
						if (chgIP == null) {
							chgIP = request.getRemoteAddr();
						}
						String remoteHostName = request
								.getParameter("MACHINENAME");
						// MACHINENAME keeps at most its first 60 characters, so a 75-character
						// name keeps characters 0 to 59; a missing or empty value becomes an empty
						// string.
						if (remoteHostName != null
								&& remoteHostName.length() > 60)
							remoteHostName = remoteHostName.substring(0, 60);
						else if (remoteHostName == null
								|| remoteHostName.length() == 0)
							remoteHostName = "";

						ExtAuthApplicationBean applicationBean = restapiserviceutility
								.getCommonDBAccess().getExtAuthApplicationInfo(
										appId);
						// Asked before the branch so the answer is logged even when the
						// application does not enforce security.
						boolean isAllowLoginAttempts = isAllowLoginAttempts(userCode);
						BaseLogger.log(
								"3",
								null,
								null,
								"ExtAuthAppService >> isAllowLoginAttempts =["
										+ isAllowLoginAttempts + "]");
						// The attempt limit blocks only when the application has security enabled
						// and is active, both flags being "T" case-insensitively. An inactive
						// application skips this branch and is caught by the next one.
						if (!isAllowLoginAttempts
								&& E12GenericUtility.checkNull(
										applicationBean.getEnableSecurity())
										.equalsIgnoreCase("T")
								&& E12GenericUtility.checkNull(applicationBean.getActive())
										.equalsIgnoreCase("T")) {

							result = getMessage("ExtAuthAppService_maxAllowedLoginAttempts");
							resultJson.put("status", "error");
						} else if (!E12GenericUtility.checkNull(applicationBean.getActive())
								.equalsIgnoreCase("T")) {
							result = getMessage("ExtAuthAppService_appNotActive");
							resultJson.put("status", "error");
						} else {
							// Site code is empty and auth mode is "I"; isPwdEncrypt is passed as
							// the SHA-256 flag. The answer is the STATUS_CODE from the XML or a
							// site override such as INVALID_SITE, which matches none of the
							// branches below and ends in the generic error message.
							String authStatus = getAuthStatus(request,
									userCode, password, "", "I", isPwdEncrypt);
							if ("VALID".equalsIgnoreCase(authStatus)) {
								// Only VALID and the two invalid-credential outcomes write a
								// session trace row, marked true here and false further down.
								restapiserviceutility.getCommonDBAccess()
										.insertSessionTrace(
												userCode,
												request.getSession().getId(),
												true, chgIP, remoteHostName,
												null);
								result = getMessage("ExtAuthAppService_authenticationSuccessful");
								String jwt = getJWTToken(userCode,
										applicationBean);
								// The token goes into the response and into the session attribute
								// tokenId only when it is non-blank.
								if (E12GenericUtility.checkNull(jwt).length() > 0) {
									resultJson.put("jwtToken", jwt);
									HttpSession session = request.getSession();
									session.setAttribute("tokenId", jwt);
									try {
										// For admin callers the new token is decoded again with
										// the application's shared key to build a UserInfoBean.
										// Its enterprise, email, name and login code feed the
										// channel row update, with "P" as the first argument. Any
										// failure here is logged and swallowed, so the login
										// answer is unchanged.
										if ("true".equalsIgnoreCase(isAdminUser)) {
											HashMap<String, String> jwtData = CryptographyUtil.parseBase64EncodedJWTToken(
													jwt,
													applicationBean
															.getSharedKey());
											UserInfoBean userInfo = restapiserviceutility
													.createUserInfo(jwtData);
											restapiserviceutility
													.getCommonDBAccess()
													.updateUserAccChannel(
															"P",
															"",
															userInfo.getEnterprise(),
															userInfo.getLoginEmailId(),
															userInfo.getUserName(),
															jwt, "Y", userCode,
															chgIP,
															userInfo.getLoginCode());
										}
									} catch (Exception e) {
										BaseLogger
												.log("0", null, null,
														"Exception in updateUserAccChannel : ["
																+ e.getMessage()
																+ "]");
										e.printStackTrace();
									}
								}
							} else if (authStatus.equalsIgnoreCase("RESIGNED")) {
								result = getMessage("ExtAuthAppService_employeeHasResigned");
								resultJson.put("status", authStatus);
							} else if (authStatus.equalsIgnoreCase("LOCKED")) {
								result = getMessage("ExtAuthAppService_accountIsLockedContactAdmin");
								resultJson.put("status", authStatus);
							} else if (authStatus.indexOf("PASS_EXP") != -1) {
								if (authStatus.equalsIgnoreCase("PASS_EXP_GRACE")) {
									result = getMessage("ExtAuthAppService_passwordExpiredWouldYouLikeToChange");
									resultJson.put("status", authStatus);
								} else if (authStatus
										.equalsIgnoreCase("PASS_EXP_NOGRACE")) {
									result = getMessage("ExtAuthAppService_passwordExpiredChangeIt");
									resultJson.put("status", authStatus);
								}
							} else if (authStatus
									.equalsIgnoreCase("FIRST_LOGIN")) {
								result = getMessage("ExtAuthAppService_compulsoryChangePasswordPleaseDoSo");
								resultJson.put("status", authStatus);
							} else if (authStatus
									.equalsIgnoreCase("ACCOUNT_LOCKED")) {
								// The language and country for the message are looked up from the
								// USER request parameter. The wrong-login count from
								// CommonConstants is placed between the message pieces; this
								// branch and the next set no status.
								result = Messages.getString("AuthenticateServlet_accountIsLocked",getUserLangAndCountry(request.getParameter("USER"))) + " " + CommonConstants.WRONG_LOGIN_COUNT + " times. " + Messages.getString("AuthenticateServlet_newPasswordIsSentToYourEmaiID",getUserLangAndCountry(request.getParameter("USER"))) + " " + Messages.getString("AuthenticateServlet_accountUnlocked",getUserLangAndCountry(request.getParameter("USER")));
							} else if (authStatus
									.equalsIgnoreCase("WRONG_LOGIN_COUNT_EXCEED")) {
								result = Messages.getString("AuthenticateServlet_passwordBlockedSinceWronglyEntered",getUserLangAndCountry(request.getParameter("USER"))) + CommonConstants.WRONG_LOGIN_COUNT + Messages.getString("AuthenticateServlet_newPasswordSentToEmailID",getUserLangAndCountry(request.getParameter("USER")));
							} else if (authStatus
									.equalsIgnoreCase("INVALID_USR")
									|| authStatus
											.equalsIgnoreCase("INVALID_PWD")) {
								restapiserviceutility.getCommonDBAccess()
										.insertSessionTrace(
												userCode,
												request.getSession().getId(),
												false, chgIP, remoteHostName,
												null);
								result = getMessage("ExtAuthAppService_pleaseEnterValidUserNameAndPassword");
								resultJson.put("status", "error");
							} else {
								result = getMessage("ExtAuthAppService_pleaseLoginSunpharmaMetis");
								resultJson.put("status", "error");
							}
						}
					} else {
						resultJson.put("status",
								getMessage("ExtAuthAppService_authFail"));
						result = getMessage("ExtAuthAppService_notAuthorized");
					}
				}
			}
			// Written once for every path that did not throw, after whichever branch above chose
			// the message.
			resultJson.put("results", result);
		} catch (Exception e) {
			BaseLogger
					.log("0", null, null,
							"Exception in ExtAuthAppService :: authAPIService : "
									+ e.getMessage());
			e.printStackTrace();
			throw new ITMException(e);
		}
		return resultJson;
	}

	/**
	 * Stores tokenId as TOKEN_ID in the USER_ACC_CHANNEL row matching the app id and user code, in
	 * the user's transaction database. It returns a JSON string with keys Status and Result.
	 * Status is Accept only when at least one row changed; with zero rows both values stay empty
	 * strings. Errors are reported in the JSON rather than thrown.
	 */
	public String updateJWTToken(String tokenId, String appId, String userCode) {
		String result = "";
		String status = "";
		JSONObject resultJson = new JSONObject();
		PreparedStatement psmt = null;
		Connection conn = null;
		ConnDriver connDriver = new ConnDriver();
		CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
		try{
			UserInfoBean userInfo = commonDBAccessEJB.createUserInfo(userCode);
			if(apiUtility.checkDailyAPILimit(userInfo)) {
				status = "Reject";
				result = "Daily API call limit exceeded";
				resultJson.put("Status", status);
				resultJson.put("Result", result);
			} else {
				userInfo = commonDBAccessEJB.createUserInfo(userCode);
				conn = connDriver.getConnectDB(userInfo.getTransDB());
				String updateTokenIDsql = "UPDATE USER_ACC_CHANNEL SET TOKEN_ID = ? WHERE APP_ID = ? AND USER_ID = ?";
				psmt = conn.prepareStatement(updateTokenIDsql);
				psmt.setString(1, tokenId);
				psmt.setString(2, appId);
				psmt.setString(3, userCode);
				int updateCount = psmt.executeUpdate();
				BaseLogger.log("2", userInfo, null, "Update Count :[" + updateCount + "]");
				if(updateCount > 0) {
					status = "Accept";
					result = "Sucess";
				}
				resultJson.put("Status", status);
				resultJson.put("Result", result);
				psmt.close();
				psmt = null;
				// Commit comes after the statement is closed, and both references are nulled
				// afterwards. That lets the finally block tell a finished update from one that
				// failed part way.
				conn.commit();
				conn.close();
				conn = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			resultJson.put("Status", "Reject");
			resultJson.put("Result", "Getting exception (" + e.getMessage() + ") while updating token.");
		}
		finally
		{
			// a connection still open here missed its commit: what it updated is undone
			try
			{
				if(psmt != null)
				{
					psmt.close();
					psmt = null;
				}
				if(conn != null)
				{
					conn.rollback();
					conn.close();
					conn = null;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return resultJson.toString();
	}
	/**
	 * Ends the session named inside the JWT. The token is decoded with the shared key of the
	 * application given by appId, and a readable token yields "userCode~sessionId"; for example
	 * "U1~S9" leads to logout("U1", "S9"). The JSON uses the key Status with a capital S plus
	 * results, and any exception is rethrown as ITMException.
	 */
	public JSONObject Logout(String jwt, String appId,
			HttpServletRequest request) throws ITMException {
		String result = "", status = "";
		JSONObject resultJson = new JSONObject();
		try {

			result = validateRequest(request);
			if (result.equals("valid")) {
				if(userInfo == null){
					userInfo = apiUtility.createUserInfoFromJWTToken(jwt);
				}
				if(apiUtility.checkDailyAPILimit(userInfo)) {
					status = "Reject";
					result = "Daily API call limit exceeded";
				}
				else
				{
					RestAPIServiceUtility restapiserviceutility = new RestAPIServiceUtility();
					ExtAuthApplicationBean applicationBean = restapiserviceutility
							.getCommonDBAccess().getExtAuthApplicationInfo(appId);
					String jwtResult = CryptographyUtil.parseBase64EncodedJWT(jwt,
							applicationBean.getSharedKey());
	
					// The decoder reports failure by returning the words expired or invalid
					// instead of throwing; any other answer without a "~" is treated as an invalid
					// token as well.
					if (jwtResult.equalsIgnoreCase("expired")) {
						status = "Reject";
						result = "Token has been expired";
						resultJson.put("results", result);
					} else if (jwtResult.equalsIgnoreCase("invalid")) {
						status = "Reject";
						result = "Invalid Token";
						resultJson.put("results", result);
					} else if (E12GenericUtility.checkNull(jwtResult).length() > 0 && jwtResult.contains("~")) {
						String tokenData[] = jwtResult.split("~");
						if (E12GenericUtility.checkNull(tokenData[0]).length() > 0
								&& E12GenericUtility.checkNull(tokenData[1]).length() > 0) {
							result = logout(tokenData[0], tokenData[1]);
							// The HTTP session is invalidated only on a fresh logout, not when the
							// trace already shows the user logged out or when logout returned an
							// empty result.
							if(result.equalsIgnoreCase("User has been logged out.")) {
								request.getSession().invalidate();
							}
						} else {
							status = "Reject";
							result = "Invalid Token";
						}
						status = "Accept";
						resultJson.put("results", result);
					}
					else
					{
						status = "Reject";
						result = "Invalid Token";
					}
				}
			}
			resultJson.put("Status", status);
			resultJson.put("results", result);
		} catch (Exception e) {
			BaseLogger
					.log("0", null, null,
							"Exception in ExtAuthAppService :: logoutAPIService : "
									+ e.getMessage());
			e.printStackTrace();
			throw new ITMException(e);
		}
		return resultJson;
	}

	/**
	 * Trades a valid JWT for a short-lived one built with the same application key, returned in
	 * results with status success. Status starts as error, so a failed validation returns error
	 * with the validator's message. The short-lived call can also answer invalid or expired, which
	 * turns status back to error.
	 */
	public JSONObject tokenExchange(String jwtToken, String appId,
			HttpServletRequest request) throws ITMException {
		
		String result = "";
		String status = "error";
		JSONObject resultJson = new JSONObject();
		StringBuffer logBuff = new StringBuffer();
		SimpleDateFormat formatter=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");		
		String defaultFileLoc = CommonConstants.JBOSSHOME + File.separator + "dump";
		try {
			// The log line starts with the endpoint name and start time; the finally block adds
			// the end time, the status and, on anything but success, the message.
			logBuff.append("/tokenExchange").append(" ").append(formatter.format(new Date())).append(" "); 
			result = validateRequest(request);
			if ("valid".equalsIgnoreCase(result)) {
				if(userInfo == null){
					userInfo = apiUtility.createUserInfoFromJWTToken(jwtToken);
				}
				if(apiUtility.checkDailyAPILimit(userInfo)) {
					status = "Reject";
					result = "Daily API call limit exceeded";
				}
				else
				{
					RestAPIServiceUtility restapiserviceutility = new RestAPIServiceUtility();
					ExtAuthApplicationBean applicationBean = restapiserviceutility.getCommonDBAccess().getExtAuthApplicationInfo(appId);  
		            result = restapiserviceutility.validateJWT(jwtToken, appId, applicationBean.getSharedKey());
		            if ("valid".equalsIgnoreCase(result)) {
		            	status = "success"; 
		            	result = CryptographyUtil.getShortLivedJWTToken(jwtToken, applicationBean.getSharedKey()); 
		            	if("invalid".equalsIgnoreCase(result) || "expired".equalsIgnoreCase(result))
		            		status = "error"; 
					} 
				}
			}
			resultJson.put("status", status); 
			resultJson.put("results", result);
		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger
					.log("0", null, null,
							"Exception in getShortLivedJWTToken :: fileWrite : ["
									+ e.getMessage() + "]");
			status = "exception";
			result = "Getting exception (" + e.getMessage() + ") in tokenExchnage."; 
		} finally {
			// the issued token itself is kept out of the log
			logBuff.append(formatter.format(new Date())).append(" ").append(status).append(" ").append("success".equals(status) ? "" : result);
			BaseLogger.log("3", null, null, "logBuff : ["+logBuff.toString()+"]");
		    // One log file per day under the server home's dump/log folder, named log_ plus the
		    // eight-digit year, month and day, written with the append flag so each call adds a
		    // line.
		    String fileName = "log_"+(new SimpleDateFormat("yyyyMMdd")).format(new Date())+".txt";
			String fileLoc = defaultFileLoc + File.separator + "log";						 
			E12GenericUtility genericUtility = new E12GenericUtility();
			genericUtility.writeFile(fileLoc, fileName, logBuff.toString(), true);
		}
		return resultJson; 
	}
	
	/**
	 * Writes the text in fileData to a file below the dump folder. Before that, the app id must
	 * pass the fileWrite access check, the daily limit must not be reached and the JWT must
	 * validate. fileDetails is optional JSON with file_name, file_loc and file_type. On success
	 * results holds a JSON string with the final folder, file name and a message.
	 */
	public JSONObject fileWrite(String fileData, String fileDetails, String jwt,
			String appId, HttpServletRequest request) throws ITMException {

		JSONObject resultJson = new JSONObject();
		String result = "";
		String status = "error";
		StringBuffer logBuff = new StringBuffer();
		SimpleDateFormat formatter=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");		
		String defaultFileLoc = CommonConstants.JBOSSHOME + File.separator + "dump";
		try {
			logBuff.append("/fileWrite").append(" ").append(formatter.format(new Date())).append(" "); 
			result = validateRequest(request);
			if ("valid".equalsIgnoreCase(result)) {
				RestAPIServiceUtility restapiserviceutility = new RestAPIServiceUtility();
				result = restapiserviceutility.validateAppId(request, appId,
						"fileWrite");
				if ("valid".equalsIgnoreCase(result)) {
					if (userInfo == null) {
						userInfo = apiUtility.createUserInfoFromJWTToken(jwt);
					}
					if (apiUtility.checkDailyAPILimit(userInfo)) {
						status = "Reject";
						result = "Daily API call limit exceeded";
					} else {
						ExtAuthApplicationBean applicationBean = restapiserviceutility
								.getCommonDBAccess().getExtAuthApplicationInfo(
										appId);
						result = restapiserviceutility.validateJWT(jwt, appId,
								applicationBean.getSharedKey());
						if ("valid".equalsIgnoreCase(result)) {
							String fileName = "", fileLoc = "", fileType = "";
							fileDetails = restapiserviceutility
									.checkNull(fileDetails);
							if (fileDetails.length() > 0) {
								try {
									// Keys are read in the order name, location, type, and
									// getString throws on a missing key. So {"file_name":"a"}
									// keeps name a while location and type stay blank and take
									// their defaults; the parse error is only logged.
									JSONObject jsonObj = new JSONObject(
											fileDetails);
									fileName = jsonObj.getString("file_name");
									fileLoc = jsonObj.getString("file_loc");
									fileType = jsonObj.getString("file_type");
								} catch (Exception e) {
									BaseLogger.log("0", null, null,
											"Exception : fileWrite JSON parse : ["
													+ e.getMessage() + "]");
								}
							}
							fileName = restapiserviceutility
									.checkNull(fileName);
							// Defaults are the current time in milliseconds as the name, today's
							// date in APPL_DATE_FORMAT as the folder, and txt as the type.
							if (fileName.length() == 0) {
								fileName = System.currentTimeMillis()+"";
							}
							BaseLogger.log("3", null, null,
									"fileName [" + fileName + "]");
							fileLoc = restapiserviceutility.checkNull(fileLoc);
							if (fileLoc.length() == 0) {
								SimpleDateFormat dtf = new SimpleDateFormat(CommonConstants.APPL_DATE_FORMAT);	
								fileLoc = dtf.format(new Date());
							}
							BaseLogger
									.log("3", null, null, "fileLoc [" + fileLoc
											+ "]");
							fileType = restapiserviceutility
									.checkNull(fileType);
							if (fileType.length() == 0) {
								fileType = "txt";
							} 
							// A location not starting with the separator is taken relative to the
							// dump folder, so "reports" becomes <home>/dump/reports. One that does
							// start with it is used as given and must still pass the containment
							// check.
							if(!fileLoc.startsWith(File.separator)) {
								fileLoc = defaultFileLoc + File.separator + fileLoc;
							}
							BaseLogger.log("3", null, null, "fileType [" + fileType + "]");
							
							// The check resolves the full target file. For example "../x" as
							// location gives <home>/dump/../x, whose canonical path lies beside
							// dump, so it is refused and nothing is written.
							if (!isInsideFolder(defaultFileLoc, new File(fileLoc, fileName + "." + fileType))) {
								result = "Invalid file location";
							} else {
								E12GenericUtility genericUtility = new E12GenericUtility();
								genericUtility.writeFile(fileLoc, fileName + "." + fileType, fileData);
								
								status = "success";
								JSONObject fileWriteDetailJson = new JSONObject();
								fileWriteDetailJson.put("file_loc", fileLoc);
								fileWriteDetailJson.put("file_name", fileName + "." + fileType);
								fileWriteDetailJson.put("response", "File written successfully");
								result = fileWriteDetailJson.toString(); 
							}
						}
					}
				}
			}
			resultJson.put("status", status);
			resultJson.put("results", result);
		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("0", null, null,
					"Exception in ExtAuthAppService :: fileWrite : ["
							+ e.getMessage() + "]");
			status = "exception";
			result = "Getting exception (" + e.getMessage() + ") while writting file.";
		} finally {
			// Unlike tokenExchange, the log line includes result even on success, which is then
			// the file details JSON.
			logBuff.append(formatter.format(new Date())).append(" ").append(status).append(" ").append(result);
			BaseLogger.log("3", null, null, "logBuff : ["+logBuff.toString()+"]");
		    String fileName = "log_"+(new SimpleDateFormat("yyyyMMdd")).format(new Date())+".txt";
			String fileLoc = defaultFileLoc + File.separator + "log";						 
			E12GenericUtility genericUtility = new E12GenericUtility();
			genericUtility.writeFile(fileLoc, fileName, logBuff.toString(), true);
		}
		return resultJson;
	}
	
	/**
	 * Stores an uploaded file from a multipart request below the dump folder. The form fields
	 * APP_ID, JWT and fileDetails and the file part named file come from getFileItemData. The app
	 * id must allow writeFileObject and the JWT must validate with that application's key; this
	 * path does not consult userInfo or the daily limit.
	 */
	public JSONObject writeFileObject(HttpServletRequest request) throws ITMException { 
		String result = "";
		String status = "error";
		JSONObject resultJson = new JSONObject();
		StringBuffer logBuff = new StringBuffer();
		SimpleDateFormat formatter=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");		
		String defaultFileLoc = CommonConstants.JBOSSHOME + File.separator + "dump";
		try {
			logBuff.append("/writeFileObject").append(" ").append(formatter.format(new Date())).append(" ");
			// Parsing comes first because these fields live in the multipart body, not in request
			// parameters. A non-multipart request gives an empty map, so appId and jwt arrive as
			// null.
			HashMap<String, Object> reqDataMap = getFileItemData(request);
			result = validateRequest(request);
			if ("valid".equalsIgnoreCase(result)) {
				RestAPIServiceUtility restapiserviceutility = new RestAPIServiceUtility();
				String appId = (String) reqDataMap.get("APP_ID");				
				result = restapiserviceutility.validateAppId(request, appId,
						"writeFileObject");
				if ("valid".equalsIgnoreCase(result)) {					
					String jwt = (String) reqDataMap.get("JWT");
					ExtAuthApplicationBean applicationBean = restapiserviceutility
							.getCommonDBAccess().getExtAuthApplicationInfo(
									appId);
					result = restapiserviceutility.validateJWT(jwt, appId,
							applicationBean.getSharedKey());
					if ("valid".equalsIgnoreCase(result)) {
						String fileName = "", fileLoc = "", fileType = "";
						String fileDetails = restapiserviceutility.checkNull((String)reqDataMap.get("fileDetails"));
						if (fileDetails.length() > 0) {
							try {
								JSONObject jsonObj = new JSONObject(fileDetails);
								fileName = jsonObj.getString("file_name");
								fileLoc = jsonObj.getString("file_loc");
								fileType = jsonObj.getString("file_type");
							} catch (Exception e) {
								BaseLogger.log("0", null, null,
										"Exception : fileWrite JSON parse : ["+ e.getMessage() + "]");
							}
						}
						FileItem fileItem = (FileItem) reqDataMap.get("file");
						fileType = restapiserviceutility.checkNull(fileType);
						if (fileType.length() == 0) {
							fileType = "txt";
						}
						BaseLogger.log("3", null, null, "fileType [" + fileType + "]");
						// A given file_name gets "." plus the type appended, so name r1 with type
						// pdf gives r1.pdf. Without a name the uploaded part's own file name is
						// used as is and the type is ignored.
						fileName = restapiserviceutility.checkNull(fileName);
						if (fileName.length() == 0) {
							fileName = fileItem.getName();
						} else {
							fileName = fileName + "." + fileType;
						}
						BaseLogger.log("3", null, null,"fileName [" + fileName + "]");
						fileLoc = restapiserviceutility.checkNull(fileLoc);
						if (fileLoc.length() == 0) {
							SimpleDateFormat dtf = new SimpleDateFormat(CommonConstants.APPL_DATE_FORMAT);	
							fileLoc = dtf.format(new Date());
						}
						BaseLogger.log("3", null, null, "fileLoc [" + fileLoc + "]");						
						if(!fileLoc.startsWith(File.separator)) {
							fileLoc = defaultFileLoc + File.separator + fileLoc;
						}
						// Same containment rule as fileWrite, applied to the combined folder and
						// file name.
						if (!isInsideFolder(defaultFileLoc, new File(fileLoc, fileName))) {
							result = "Invalid file location";
						} else {
							// Status is set before the write; if createFileObject throws, the
							// catch below replaces it with exception.
							status = "success";
							result = createFileObject(fileItem, fileLoc, fileName);
						}
					} 
				}
			}
			resultJson.put("status", status);
			resultJson.put("results", result);
		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("0", null, null,"Exception :: writeFileObject : ["+ e.getMessage() + "]");
			status = "exception";
			result = "Getting exception (" + e.getMessage() + ") while writting file.";
		} finally {
			logBuff.append(formatter.format(new Date())).append(" ").append(status).append(" ").append(result);
			BaseLogger.log("3", null, null, "logBuff : ["+logBuff.toString()+"]");
		    String fileName = "log_"+(new SimpleDateFormat("yyyyMMdd")).format(new Date())+".txt";
			String fileLoc = defaultFileLoc + File.separator + "log";						 
			E12GenericUtility genericUtility = new E12GenericUtility();
			genericUtility.writeFile(fileLoc, fileName, logBuff.toString(), true);
		}
		return resultJson;
	}

	/**
	 * True when the file lies inside the folder, once "..", links and absolute parts are resolved.
	 */
	private boolean isInsideFolder(String folder, File file) throws IOException {
		// The trailing separator keeps a sibling such as dump2 from matching the prefix dump, and
		// it also means the folder itself does not count as inside it.
		return file.getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator);
	}

	private String validateRequest(HttpServletRequest request) {
		String validStr = "valid";
		// TODO Validate APP_ID & APP_ACCESS in each request
		return validStr;
	}

	/**
	 * Asks the database whether the user may try again. If that lookup throws, the error is logged
	 * and true is returned, so login goes on as if attempts were allowed.
	 */
	protected boolean isAllowLoginAttempts(String userCode) {
		boolean isAllowed = true;
		try {
			RestAPIServiceUtility restapiserviceutility = new RestAPIServiceUtility();
			isAllowed = restapiserviceutility.getCommonDBAccess()
					.checkLoginAttempts(userCode);
		} catch (Exception e) {
			BaseLogger.log("0", null, null,
				"Exception in ExtAuthAppService :: isAllowLoginAttempts() : "
						+ e.getMessage());
		}
		return isAllowed;
	}

	/**
	 * To retrieve message form properties
	 * 
	 * @param key
	 * @return
	 */
	public String getMessage(String key) {
		// The bundle is looked up on every call; a missing key comes back wrapped in exclamation
		// marks, e.g. !abc! for abc, instead of an exception.
		ResourceBundle RESOURCE_BUNDLE = ResourceBundle
				.getBundle("ibase.webitm.utility.messages");
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	
	/**
	 * Runs the database authentication and reduces its XML reply to one status word through
	 * generateResponse. Returns "false" when no database access object is available. Any failure
	 * is logged and rethrown as BaseException.
	 */
	private String getAuthStatus(HttpServletRequest request, String userCode, String password,
			String siteCode, String authMode, String isSHA256Appld)
			throws Exception, BaseException {

		String authStatus = "false";
		try {
			String xmlInfo = "";
			RestAPIServiceUtility restapiserviceutility = new RestAPIServiceUtility();
			if (restapiserviceutility.getCommonDBAccess() != null) {
				xmlInfo = restapiserviceutility.getCommonDBAccess().authenticate(
						userCode, password, siteCode, authMode, isSHA256Appld,
						request);
				BaseLogger.log("3", null, null, "xmlInfo - [" + xmlInfo + "]");
				authStatus = generateResponse(xmlInfo);
			}
		} catch (Exception e) {
			BaseLogger.log("0", null, null,
					"Exception in ExtAuthAppService : getAuthStatus: "
							+ e.getMessage());
			throw new BaseException(e);
		}
		BaseLogger.log("2", null, null, "isValidLogin - [" + authStatus + "]");
		return authStatus;
	}

	/**
	 * Reads the text of the first STATUS_CODE element. For VALID it also reads the first SITE_CODE
	 * element, where INVALID_SITE or INACCESSIBLE_SITE replace the result. So LOCKED gives LOCKED,
	 * VALID with site INVALID_SITE gives INVALID_SITE, and VALID with any other site value stays
	 * VALID. Blank XML or a STATUS_CODE without text gives an empty string.
	 */
	private String generateResponse(String xmlInfo) throws BaseException {

		BaseLogger.log("2", null, null, "Generating Response....");

		String responseString = "";

		try {

			if (E12GenericUtility.checkNull(xmlInfo).length() > 0) {
				Document document = genericUtility.parseString(xmlInfo);

				if (document.getElementsByTagName("STATUS_CODE").item(0) != null
						&& document.getElementsByTagName("STATUS_CODE").item(0)
								.getFirstChild() != null) {
					String statusCode = document
							.getElementsByTagName("STATUS_CODE").item(0)
							.getFirstChild().getNodeValue();
					responseString = statusCode;

					if (statusCode.equalsIgnoreCase("VALID")) {
						// Further process wth site to be done.

						if (document.getElementsByTagName("SITE_CODE").item(0) != null) {
							String siteCodeValue = document
									.getElementsByTagName("SITE_CODE").item(0)
									.getFirstChild().getNodeValue();

							if (siteCodeValue.equalsIgnoreCase("INVALID_SITE"))
								responseString = "INVALID_SITE";
							else if (siteCodeValue
									.equalsIgnoreCase("INACCESSIBLE_SITE"))
								responseString = "INACCESSIBLE_SITE";
						}
					}

				}
			}
		} catch (BaseException be) {
			BaseLogger.log("0", null, null,
					"Exception in ExtAuthAppService: generateResponse:==>" + be);
			// A BaseException is rethrown unchanged so it is not wrapped a second time by the
			// general catch.
			throw be;
		} catch (Exception e) {
			BaseLogger.log("0", null, null,
					"Exception in ExtAuthAppService: generateResponse:==>" + e);
			throw new BaseException(e);
		}
		BaseLogger.log("2", null, null, "responseString - [" + responseString
				+ "]");
		return responseString;
	}
	
	/**
	 * Builds the token from the user's ExtAuthRespBean and the application bean, with an empty
	 * string as third argument; the log records only whether a token came back, not the token
	 * itself.
	 */
	protected String getJWTToken(String userCode,
			ExtAuthApplicationBean applicationBean) throws BaseException,
			Exception {
		BaseLogger.log("2", null, null, "ExtAuthAppService :: getJWTToken");
		RestAPIServiceUtility restapiserviceutility = new RestAPIServiceUtility();
		ExtAuthRespBean userBean = restapiserviceutility.getCommonDBAccess()
				.getExtAuthRespBean(userCode);
		String jwtToken = CryptographyUtil.createBase64EncodedJWT(
				applicationBean, userBean, "");
		BaseLogger.log("2", null, null,
				"ExtAuthAppService :: getJWTToken: jwtToken created : ["
						+ (E12GenericUtility.checkNull(jwtToken).length() > 0) + "]");
		return jwtToken;
	}
	
	/**
	 * Returns [language, country] from the USERS row for the code. It returns an empty list when
	 * either value is null or the lookup fails. For example a code AB'C is queried as 'AB''C'.
	 */
	private ArrayList<String> getUserLangAndCountry(String userCode) {
		
		ArrayList<String> langAndCountryList = new ArrayList<String>();
		try{
			// quotes are doubled since the code goes into a literal where clause
			String safeUserCode = userCode == null ? null : userCode.replace("'", "''");
			RestAPIServiceUtility restapiserviceutility = new RestAPIServiceUtility();
			String userLanguage = restapiserviceutility.getCommonDBAccess().getDBColumnValue("USERS", "USER_LANG", "WHERE CODE = '"+safeUserCode+"'");
			String userCountry = restapiserviceutility.getCommonDBAccess().getDBColumnValue("USERS", "USER_COUNTRY", "WHERE CODE = '"+safeUserCode+"'");
			if(userLanguage != null && userCountry!=null){
				langAndCountryList.add(userLanguage);
				langAndCountryList.add(userCountry);
			}			
			BaseLogger.log("3", null, null, "User Language["+userLanguage+"], User Country["+userCountry+"], List["+langAndCountryList.toString()+"]");
		}catch(Exception exh){
			BaseLogger.log("0",null,null,"Exception :: while accessing user country and user language from database. ");
			exh.printStackTrace();
		}
		return langAndCountryList;
	}
	
	/**
	 * Splits a multipart request into plain form fields and file parts, both keyed by field name.
	 * Plain fields are stored as strings passed through checkNull; file parts are stored as
	 * FileItem objects. A repeated field name keeps the last item. A non-multipart request, an
	 * empty body or a FileUploadException, such as a size limit being exceeded, yields an empty
	 * map.
	 */
	private HashMap<String, Object> getFileItemData(HttpServletRequest request) {
		HashMap<String, Object> reqDataMap = new HashMap<String, Object>();		
		try {
			if (ServletFileUpload.isMultipartContent(request)) {
				// configures upload settings
				int MEMORY_THRESHOLD = 1024 * 1024 * 3;  // 3MB
				int MAX_FILE_SIZE = 1024 * 1024 * 700; // 700MB
				int MAX_REQUEST_SIZE = 1024 * 1024 * 710; // 710MB
				DiskFileItemFactory factory = new DiskFileItemFactory();
				// sets memory threshold - beyond which files are stored in disk
				factory.setSizeThreshold(MEMORY_THRESHOLD);
				// sets temporary location to store files
				factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
				ServletFileUpload upload = new ServletFileUpload(factory);
				// sets maximum size of upload file
				upload.setFileSizeMax(MAX_FILE_SIZE);
				// sets maximum size of request (include file + form data)
				upload.setSizeMax(MAX_REQUEST_SIZE);
				// parses the request's content to extract file data
				@SuppressWarnings("unchecked")
				List<FileItem> formItems = upload.parseRequest(request);
				if (formItems != null && formItems.size() > 0) {
					// iterates over form's fields; form fields are stored as strings, files as items
					for (FileItem item : formItems) {
						String fieldName = item.getFieldName();
						if (item.isFormField()) {
							RestAPIServiceUtility restapiserviceutility = new RestAPIServiceUtility();
							reqDataMap.put(fieldName, restapiserviceutility.checkNull(item.getString()));													
						}
						else {
							reqDataMap.put(fieldName, item);		
						}
					}
					return reqDataMap;
				}
			}
		} catch (FileUploadException e) {
			e.printStackTrace();
			BaseLogger.log("0", null, null, "FileUploadException :: FileUploadException : ["+e.getMessage()+"]");
		}
		return reqDataMap;
	}
	
	/**
	 * Creates the target folder tree when it is missing, writes the uploaded item to fileLoc plus
	 * separator plus fileName, and returns a JSON string with folder, name and a message. Every
	 * failure is logged and rethrown as ITMException.
	 */
	private String createFileObject(FileItem fileItem,String fileLoc, String fileName) throws ITMException {
	    try {
		    File fileDir = new File(fileLoc);
		    if(!fileDir.exists()) {
		    	fileDir.mkdirs();
		    	BaseLogger.log("3",null,null,"New Directory Created");
		    }
			String newfilePath = fileLoc + File.separator + fileName ;				
			File storeFile = new File(newfilePath);	
			fileItem.write(storeFile);
			JSONObject fileWriteDetailJson = new JSONObject();
			fileWriteDetailJson.put("file_loc", fileLoc);
			fileWriteDetailJson.put("file_name", fileName);
			fileWriteDetailJson.put("response", "File object written successfully");
			return fileWriteDetailJson.toString();
		} catch (FileUploadException e) {
			e.printStackTrace();
			BaseLogger.log("0", null, null, "FileUploadException :: createFileObject : ["+e.getMessage()+"]");
			throw new ITMException(e);
		}
	    catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("0", null, null, "Exception :: createFileObject : ["+e.getMessage()+"]");
			throw new ITMException(e);
		}
	}
	
	/**
	 * A non-blank login status for the user and session means the logout already happened.
	 * Otherwise the session's activity is removed and the session trace is updated with "L" and a
	 * user-logout note. Exceptions are logged and an empty string is returned, which Logout passes
	 * back as results.
	 */
	private String logout(String userCode, String sessionId) throws BaseException{

		String result = "";
		try {

			String islogout = isLogout(userCode,sessionId);
			if (E12GenericUtility.checkNull(islogout).length() > 0)
				result = "User has been already logged out.";
			else {
				EventLogInfoBean eventInfoBean = new EventLogInfoBean(
						userCode);
				eventInfoBean.removeSessionActivity(sessionId);
				RestAPIServiceUtility restapiserviceutility = new RestAPIServiceUtility();
				restapiserviceutility.getCommonDBAccess().updateSessionTrace(userCode,
						sessionId, "L", "Logout done By User.");
				result = "User has been logged out.";
			}

		} catch (Exception e) {
			BaseLogger.log("0", null, null,
					"Exception in ExtAuthAppService :: logout : "
							+ e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns the stored login status for the user and session, or an empty string if the query
	 * throws, which logout reads as not yet logged out.
	 */
	private String isLogout(String userCode, String sessionId) throws BaseException
	{
		String isLogout = "";
		try
		{
			RestAPIServiceUtility restapiserviceutility = new RestAPIServiceUtility();
			isLogout = restapiserviceutility.getCommonDBAccess().getLoginStatus(userCode,sessionId);
			
		}catch(Exception e)
		{
			BaseLogger.log("0",null,null,"Exception in ExtAuthAppService :: logout : "+ e.getMessage());
			e.printStackTrace();
		}
		return isLogout;
	}
	
}
