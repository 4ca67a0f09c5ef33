/*
 * Logs in to an external HTTP API whose settings are stored in the ENT_EXT_API_KEY table, then
 * sends requests with the credentials it got back. The constructor runs the login. It picks an
 * active row for the API name, trying enterprise scope "E" for the user's enterprise first and
 * then global scope "G". It posts the row's login parameters as JSON and keeps either a session id
 * or a bearer token from the reply in instance fields. Both apiCallToPostData overloads reuse
 * those fields for the Cookie and Authorization headers, classify the reply as S or E, and record
 * it through APIUtility. Any failure is recorded with status F and rethrown as ITMException.
 */
package ibase.webitm.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * One instance holds the credentials from a single login, and each later call on it reuses them;
 * nothing here refreshes them.
 */
public class E12ExternalAPICall {
	
	
	/**
	 * Filled only when the login reply has a SessionId field; later sent as the B1SESSION cookie
	 * value and otherwise left empty.
	 */
	private String sessionID = "";
	/**
	 * Read from the apiAuthKeyName entry of the login parameter JSON; it names the reply field
	 * that carries the token.
	 */
	private String apiAuthKeyName = "";
	/**
	 * The token read from the reply field named by apiAuthKeyName, sent as a Bearer Authorization
	 * header; each post method needs this or sessionID to be non-blank.
	 */
	private String apiAuthKeyValue = "";
	
	/**
	 * Logs in at once and keeps only the fields the login sets, ignoring its returned body; a
	 * failed lookup or login leaves no instance, because the exception is rethrown as
	 * ITMException.
	 */
	public E12ExternalAPICall(String apiName, UserInfoBean userInfo) throws Exception {
		try 
		{
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.E12ExternalAPICall() apiName = [").append(apiName).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.E12ExternalAPICall() logincode = [").append(userInfo.getLoginCode()).append("]").toString());

			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.E12ExternalAPICall() transdb = [").append(userInfo.getTransDB()).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.E12ExternalAPICall() enterprise = [").append(userInfo.getEnterprise()).append("]").toString());
			
			callLoginApiAndSetSession(apiName, userInfo);
			
			BaseLogger.log("3", userInfo, null,
					new StringBuilder("E12ExternalAPICall.E12ExternalAPICall() sessionID = [").append("****").append("]").toString());
			
			BaseLogger.log("3", userInfo, null,
					new StringBuilder("E12ExternalAPICall.E12ExternalAPICall() apiAuthKeyName = [").append(apiAuthKeyName).append("]").toString());
			
		} 
		catch (Exception ex) 
		{
			BaseLogger.log("0", userInfo, null, new StringBuilder("E12ExternalAPICall.E12ExternalAPICall() Exception = [").append(E12GenericUtility.getStackTrace(ex)).append("]").toString());
			throw new ITMException(ex);
		} 
	}
	
	/**
	 * Returns the JVM's default SSLContext for each HttpClient built here, or null when getDefault
	 * throws NoSuchAlgorithmException.
	 */
	static SSLContext defaultSSLContext() {
		try {
				return SSLContext.getDefault();
			} catch (NoSuchAlgorithmException e) { }
			
			return null;
	}
	
	/**
	 * Reads the API settings from the database, closes the connection, posts the login parameters
	 * and stores the credential found in the reply; it returns the raw reply body. Every failure,
	 * including the missing-key case, is written to the call log as F and rethrown as
	 * ITMException.
	 */
	private String callLoginApiAndSetSession(String apiName, UserInfoBean userInfo) throws Exception {
		String resposeStr = "";
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		PreparedStatement countpstmt = null;
	    ResultSet countrs = null;
		APIUtility apiUtility = new APIUtility();
		
		String apiKey = "";
		String apiUrl = "";
		String apiProvider = "";
		String apiPurpose = "";
		String apiAuthType = "";
		String apiLoginParameter = "";
		String apiRespType = "";
		String apiType = "";
		String apiScope = "";

		try 
		{
			// The connection is closed again before the HTTP call below, so it is not held open
			// while waiting on the network.
			ConnDriver connDriver = new ConnDriver();
			connection = connDriver.getConnectDB("Driver");
						
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		    LocalDateTime now = LocalDateTime.now();
			String sysDate = dtf.format(now);
			
			// Dates are bound as strings in yyyy-MM-dd form (for example 2024-03-05), which the
			// database converts for the EFF_FROM and VALID_UPTO comparisons. An empty VALID_UPTO
			// counts as open-ended, the same as null.
			String sql = "SELECT COUNT(*) AS COUNT FROM ENT_EXT_API_KEY WHERE ENTERPRISE = ? AND API_NAME = ? AND API_SCOPE = ? AND EFF_FROM <= ? AND (VALID_UPTO is null OR VALID_UPTO = '' OR VALID_UPTO >= ?)";
			
			// The enterprise lookup uses scope "E" and filters by the user's enterprise; only when
			// it finds nothing does the global "G" lookup run, which has no enterprise condition.
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, userInfo.getEnterprise());
			pstmt.setString(2, apiName);
			pstmt.setString(3, "E");
			pstmt.setString(4, sysDate);
			pstmt.setString(5, sysDate);
			
			rs = pstmt.executeQuery();
			
			// COUNT(*) returns one row even when nothing matches, so this branch runs on every
			// normal query and the count decides which path follows.
			if(rs.next()) {
				int count = rs.getInt("COUNT");
				BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() api count against enterprise = [").append(count).append("]").toString());

				// When several rows are active, only the first one the query returns is used; the
				// query has no ORDER BY, so the choice between them is not fixed.
				if(count>0) {
					sql = "SELECT * FROM ENT_EXT_API_KEY WHERE ENTERPRISE = ? AND API_NAME = ? AND API_SCOPE = ? AND EFF_FROM <= ? AND (VALID_UPTO is null OR VALID_UPTO = '' OR VALID_UPTO >= ?)";
					
					preparedStatement = connection.prepareStatement(sql);
					preparedStatement.setString(1, userInfo.getEnterprise());
					preparedStatement.setString(2, apiName);
					preparedStatement.setString(3, "E");
					preparedStatement.setString(4, sysDate);
					preparedStatement.setString(5, sysDate);
					
					resultSet = preparedStatement.executeQuery();
					
					// If no row comes back here after a positive count, every setting stays an
					// empty string; parsing the empty login parameter below then throws and ends
					// in the F log entry.
					if(resultSet.next()) {
						apiKey = resultSet.getString("API_KEY");
						apiUrl = resultSet.getString("API_URL");
						apiProvider = resultSet.getString("API_PROVIDER");
						apiPurpose = resultSet.getString("API_PURPOSE");
						apiAuthType = resultSet.getString("API_AUTH_TYPE");
						apiLoginParameter = resultSet.getString("API_LOGIN_PARAMETER");
						apiRespType = resultSet.getString("API_RESP_TYPE");
						apiType = resultSet.getString("API_TYPE");
						apiScope = resultSet.getString("API_SCOPE");
					}
					resultSet.close();
					resultSet = null;
					preparedStatement.close();
					preparedStatement = null;
					
				}
				else {
					// Global fallback: the same validity rules, with scope "G" and no enterprise
					// filter.
					sql = "SELECT COUNT(*) AS COUNT FROM ENT_EXT_API_KEY WHERE API_NAME = ? AND API_SCOPE = ? AND EFF_FROM <= ? AND (VALID_UPTO is null OR VALID_UPTO = '' OR VALID_UPTO >= ?)";
					
					countpstmt = connection.prepareStatement(sql);
					countpstmt.setString(1, apiName);
	                countpstmt.setString(2, "G");
	                countpstmt.setString(3, sysDate);
	                countpstmt.setString(4, sysDate);
	                
	                countrs = countpstmt.executeQuery();
	                
	                if(countrs.next()) {
	                	count = countrs.getInt("COUNT");    
	                	BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() api count against global = [").append(count).append("]").toString());
	                	
	                	// With no row at either scope, the exception's message is an error XML
	                	// built from code INVALIDKEY plus a description naming the enterprise; the
	                	// catch below logs it as F and wraps it.
	                	if(count <= 0) {
	                		
	                		E12GenericUtility e12GenericUtility = new E12GenericUtility();
        		            String resultStr = e12GenericUtility.getErrorString("", "INVALIDKEY", userInfo.getLoginCode());
        		            String msg = new StringBuilder("Valid OpenAI api key is not found against your enterprise ").append(userInfo.getEnterprise()).append(".").toString();
        		            resultStr = e12GenericUtility.updateXMLString("description", msg, resultStr, userInfo);
        		            BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() resultStr = [").append(resultStr).append("]").toString());	
	    					throw new Exception(resultStr);	
	                	}
	                	
	                	// Same columns as the enterprise read, so the rest of the method does not
	                	// care which scope supplied them.
	                	sql = "SELECT * FROM ENT_EXT_API_KEY WHERE API_NAME = ? AND API_SCOPE = ? AND EFF_FROM <= ? AND (VALID_UPTO is null OR VALID_UPTO = '' OR VALID_UPTO >= ?)";
						
						preparedStatement = connection.prepareStatement(sql);
						preparedStatement.setString(1, apiName);
						preparedStatement.setString(2, "G");
						preparedStatement.setString(3, sysDate);
						preparedStatement.setString(4, sysDate);
						
						resultSet = preparedStatement.executeQuery();
						
						if(resultSet.next()) {
							apiKey = resultSet.getString("API_KEY");
							apiUrl = resultSet.getString("API_URL");
							apiProvider = resultSet.getString("API_PROVIDER");
							apiPurpose = resultSet.getString("API_PURPOSE");
							apiAuthType = resultSet.getString("API_AUTH_TYPE");
							apiLoginParameter = resultSet.getString("API_LOGIN_PARAMETER");
							apiRespType = resultSet.getString("API_RESP_TYPE");
							apiType = resultSet.getString("API_TYPE");
							apiScope = resultSet.getString("API_SCOPE");
						}
						resultSet.close();
						resultSet = null;
						preparedStatement.close();
						preparedStatement = null;
	                	
	                }
	                countrs.close();
	    	    	countrs = null;
	    	    	
	     			countpstmt.close();
	    			countpstmt = null;
				}
				
				
			}
			// The count cursor and statement are closed and nulled here, so the finally block
			// finds nothing left to close on this path.
			rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
            
            connection.close();
			connection = null;


			// The stored login parameter must be the text of a JSON object; this object becomes
			// the body of the login request.
			JSONObject jsonObjectAPILoginParemeter = new JSONObject(apiLoginParameter);
			
			if (jsonObjectAPILoginParemeter.has("apiAuthKeyName")) {
				apiAuthKeyName = jsonObjectAPILoginParemeter.getString("apiAuthKeyName");
				BaseLogger.log("3", userInfo, null,
						new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() apiAuthKeyName : [")
								.append(apiAuthKeyName).append("]").toString());

				// The request below posts this object, so the key is not sent.
				jsonObjectAPILoginParemeter.remove("apiAuthKeyName");
			}

			BaseLogger.log("3", userInfo, null,
					new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() apiName : [").append(apiName)
							.append("]").toString());

			BaseLogger.log("3", userInfo, null,
					new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() apiKey : [").append("****")
							.append("]").toString());

			BaseLogger.log("3", userInfo, null,
					new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() apiUrl : [").append(apiUrl)
							.append("]").toString());

			BaseLogger.log("3", userInfo, null,
					new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() apiProvider : [")
							.append(apiProvider).append("]").toString());

			BaseLogger.log("3", userInfo, null,
					new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() apiPurpose : [").append(apiPurpose)
							.append("]").toString());

			BaseLogger.log("3", userInfo, null,
					new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() apiAuthType : [")
							.append(apiAuthType).append("]").toString());

			BaseLogger.log("3", userInfo, null,
					new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() apiLoginParameter : [")
							.append("****").append("]").toString());

			BaseLogger.log("3", userInfo, null,
					new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() apiRespType : [").append(apiRespType)
							.append("]").toString());

			// URI.create throws on a malformed URL, and that exception ends in the F log entry
			// like any other failure.
			HttpRequest request = HttpRequest.newBuilder().uri(URI.create(apiUrl))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(jsonObjectAPILoginParemeter.toString())).build();

			// A new client is built for each call.
			HttpClient client = HttpClient.newBuilder().sslContext(defaultSSLContext()).build();
			HttpResponse response = client.send(request, HttpResponse.BodyHandlers.ofString());

			BaseLogger.log("3", userInfo, null,
					new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() Response Status = [")
							.append(response.statusCode()).append("]").toString());

			BaseLogger.log("3", userInfo, null,
					new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() Response Body = [")
							.append("****").append("]").toString());

			// The HTTP status is only logged; whether the login counts as S or E is decided from
			// the body's JSON alone.
			resposeStr = (String) response.body();
			
			
			
			// An empty body sets no credential and writes no call log entry; the constructor still
			// returns, and each post method will then throw because neither field is set.
			if(resposeStr!=null && resposeStr.trim().length()>0)
			{
				// A body that is not a JSON object throws JSONException here and is logged as F.
				JSONObject loginObject = new JSONObject(resposeStr);
				
				// A SessionId field wins over the configured token field. Only one of sessionID
				// and apiAuthKeyValue is set from a given response; its value is masked in the
				// response that the API call log keeps.
				if (loginObject.has("SessionId")) {
					sessionID = loginObject.getString("SessionId");
					loginObject.put("SessionId", "****");
				} else if (loginObject.has(apiAuthKeyName)) {
					apiAuthKeyValue = loginObject.getString(apiAuthKeyName);
					loginObject.put(apiAuthKeyName, "****");
					BaseLogger.log("3", userInfo ,null,
					new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() apiAuthKeyValue= [")
							.append("****").append("]").toString());
				}
				
				
				// A reply with an error key is logged as E and any other reply as S; either way
				// the logged text is the masked object, not the raw body.
				if (loginObject.has("error")) 
				{
					System.out.print("inside if condition - callLoginApiAndSetSession method");
					
					apiUtility.writeApiCallLog(userInfo, loginObject.toString(), "E", "", "", "", apiName, apiUrl, apiScope, apiType, "", "");
				}
				else {
					System.out.print("inside else condition - callLoginApiAndSetSession method");
					apiUtility.writeApiCallLog(userInfo, loginObject.toString(), "S", "", "", "", apiName, apiUrl, apiScope, apiType, "", "");
				}
			
			}

		} 
		catch (Exception e) 
		{
			// Settings such as apiUrl or apiScope may still be empty here if the failure came
			// before the row was read.
			BaseLogger.log("0", userInfo, null, new StringBuilder("E12ExternalAPICall.callLoginApiAndSetSession() Exception = [").append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			
			apiUtility.writeApiCallLog(userInfo, E12GenericUtility.getStackTrace(e), "F", "", "", "", apiName, apiUrl, apiScope, apiType, "", "");
			
			throw new ITMException(e);
		} 
		
		finally {
			// Resources are closed here only while the connection is still open, which happens
			// when the exception came from the database part; on the normal path each was closed
			// and nulled above.
			if (connection != null) {

				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (preparedStatement != null) {
					preparedStatement.close();
					preparedStatement = null;
				}
				if (resultSet != null) {
					resultSet.close();
					resultSet = null;
				}
				if (countpstmt != null) {
					countpstmt.close();
					countpstmt = null;
				}
				if (countrs != null) {
					countrs.close();
					countrs = null;
				}
				
				if (connection != null) {
					connection.close();
					connection = null;
				}
			}
		}

		// The empty string is returned only if the reply body was empty; the constructor discards
		// this value.
		return resposeStr;
		
	}

	/**
	 * Sends jsonData to apiUrl with the stored credentials and returns the raw reply body. A blank
	 * apiLogTranId adds a new call log entry; otherwise the entry with that id is updated.
	 * jsonData must be non-null even for GET and DELETE, because its text always goes into the
	 * log.
	 */
	public String apiCallToPostData(String apiName, String apiUrl, String apiType, String apiScope, String refID, String refSer, String requestMethod, JSONObject jsonData, UserInfoBean userInfo, String apiLogTranId) throws Exception
	{
		
		String resposeStr = "";
		APIUtility apiUtility = new APIUtility();
		
		try 
		{
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() apiName = [").append(apiName).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() apiUrl = [").append(apiUrl).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() apiType = [").append(apiType).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() apiScope = [").append(apiScope).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() refID = [").append(refID).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() refSer = [").append(refSer).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostD[ata() requestMethod = [").append(requestMethod).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() apiLogTranId = [").append(apiLogTranId).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() logincode = [").append(userInfo.getLoginCode()).append("]").toString());

			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() transdb = [").append(userInfo.getTransDB()).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() enterprise = [").append(userInfo.getEnterprise()).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() jsonData = [").append(jsonData).append("]").toString());
			
			

			// The login must have produced at least one credential; otherwise this call fails and
			// is logged as F.
			if((sessionID==null || sessionID.trim().length()==0) && (apiAuthKeyValue==null || apiAuthKeyValue.trim().length()==0) ) 
			{
				throw new Exception("Invalid Session OR API authentication parameter not found!");
			}
			
			// When checkNull gives an empty string for requestMethod, the request goes out as a
			// POST.
			if("".equalsIgnoreCase(E12GenericUtility.checkNull(requestMethod)))
			{
				requestMethod="POST";
			}
			
			// The cookie is always sent; with sessionID "abc" it reads "B1SESSION=abc; ROUTEID",
			// and with only a token it reads "B1SESSION=; ROUTEID".
			String sesStr = new StringBuilder("B1SESSION=").append(sessionID).append("; ROUTEID").toString();
			HttpRequest request ;
			HttpRequest.Builder requestBuilder= HttpRequest.newBuilder().uri(URI.create(apiUrl)).header("Content-Type", "application/json")
					.header("Cookie", sesStr);
			// The Bearer header is added only for a non-blank token, so a request may carry both
			// the cookie and the token.
			if(apiAuthKeyValue != null && apiAuthKeyValue.trim().length()!=0) {
				BaseLogger.log("3", null ,null,
						new StringBuilder("Inside apiCallToPostDataa authorizationKey [")
								.append("****").append("]").toString());
			requestBuilder.header("Authorization", new StringBuilder("Bearer ").append(apiAuthKeyValue).toString());
			}
		// The method match is case-sensitive: "post" reaches the IllegalArgumentException, which
		// the catch logs as F and wraps.
		if (requestMethod.equals("POST")) {
			    request = requestBuilder.POST(HttpRequest.BodyPublishers.ofString(jsonData.toString())).build();
		} else if (requestMethod.equals("GET")) {
		    request = requestBuilder.GET().build();
		} else if (requestMethod.equals("PUT")) {
		    request = requestBuilder.PUT(HttpRequest.BodyPublishers.ofString(jsonData.toString())).build();
		} else if (requestMethod.equals("DELETE")) {
		    request = requestBuilder.DELETE().build();
		} else if (requestMethod.equals("PATCH")) {
		    request = requestBuilder.method("PATCH", HttpRequest.BodyPublishers.ofString(jsonData.toString())).build();
		} else {
		    throw new IllegalArgumentException("Unsupported HTTP method: " + requestMethod);
		}
			
			// The client is built the same way as for the login.
			HttpClient client = HttpClient.newBuilder().sslContext(defaultSSLContext()).build();
			HttpResponse response = client.send(request, HttpResponse.BodyHandlers.ofString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() Response Status = [").append(response.statusCode()).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() Response Body = [").append(response.body()).append("]").toString());
			
			// As at login, the HTTP status does not affect callStatus; only the body's JSON does.
			resposeStr = (String) response.body();
			
			// The status stays S for an empty body or for a JSON reply with neither errorCode nor
			// error.
			String callStatus = "S";
			
			if(resposeStr!=null && resposeStr.trim().length()>0)
			{
				// The reply must be a JSON object; a JSON array or plain text throws here, and the
				// call is logged as F even though the request was already sent.
				JSONObject responseObject = new JSONObject(resposeStr);
				
				// errorCode is checked before error: {"errorCode":"000","error":"x"} gives S,
				// {"errorCode":"101"} gives E, and {"error":"x"} gives E.
				if (responseObject.has("errorCode")) {
					System.out.print("Inside errorcode condition");
			        String errorCode = responseObject.optString("errorCode", "");
			        if (errorCode.equals("000")) {
			        	System.out.print("Inside if condition- errorcode=000");
			            callStatus = "S";
			        } else {
			        	System.out.print("Inside Else condition - errorcode other than 000");
			            callStatus = "E";
			        }
			    } 
				else if (responseObject.has("error")) {
					System.out.print("Inside else if - if object is error");
			        callStatus = "E";
			    }

			}
			
			// The same checkNull test as for requestMethod decides between adding a new log entry
			// and updating the one named by apiLogTranId.
			if("".equalsIgnoreCase(E12GenericUtility.checkNull(apiLogTranId)))
			{
				apiUtility.writeApiCallLog(userInfo, resposeStr, callStatus, "", "", jsonData.toString(), apiName, apiUrl, apiScope, apiType, refID, refSer);
			}
			else
			{
				apiUtility.updateApiCallLog(userInfo, resposeStr, callStatus, "", "", jsonData.toString(), apiName, apiUrl, apiScope, apiType, refID, refSer, apiLogTranId);
			}
			
		} 
		catch (Exception e) 
		{
			// The stack trace is stored in the log in place of the reply, with status F, using the
			// same add-or-update choice as the normal path.
			BaseLogger.log("0", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() Exception = [").append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			
			if("".equalsIgnoreCase(E12GenericUtility.checkNull(apiLogTranId)))
			{
				apiUtility.writeApiCallLog(userInfo, E12GenericUtility.getStackTrace(e), "F", "", "", jsonData.toString(), apiName, apiUrl, apiScope, apiType, refID, refSer);
			}
			else
			{
				apiUtility.updateApiCallLog(userInfo, E12GenericUtility.getStackTrace(e), "F", "", "", jsonData.toString(), apiName, apiUrl, apiScope, apiType, refID, refSer, apiLogTranId);
			}
			
			throw new ITMException(e);
		} 

		return resposeStr;
		
	}
	
	/**
	 * This overload works the same way as the JSON one, but sends a raw string and takes an XML
	 * answer as it is. The Content-Type is chosen from the string's shape. data must be non-null,
	 * because isXML trims it.
	 */
	public String apiCallToPostData(String apiName, String apiUrl, String apiType, String apiScope, String refID, String refSer, String requestMethod, String data, UserInfoBean userInfo, String apiLogTranId) throws Exception
	{
		
		String resposeStr = "";
		APIUtility apiUtility = new APIUtility();
		
		try 
		{
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() apiName = [").append(apiName).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() apiUrl = [").append(apiUrl).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() apiType = [").append(apiType).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() apiScope = [").append(apiScope).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() refID = [").append(refID).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() refSer = [").append(refSer).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostD[ata() requestMethod = [").append(requestMethod).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() apiLogTranId = [").append(apiLogTranId).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() logincode = [").append(userInfo.getLoginCode()).append("]").toString());

			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() transdb = [").append(userInfo.getTransDB()).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() enterprise = [").append(userInfo.getEnterprise()).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() data = [").append(data).append("]").toString());
			
			

			if((sessionID==null || sessionID.trim().length()==0) && (apiAuthKeyValue==null || apiAuthKeyValue.trim().length()==0) ) 
			{
				throw new Exception("Invalid Session OR API authentication parameter not found!");
			}
			
			if("".equalsIgnoreCase(E12GenericUtility.checkNull(requestMethod)))
			{
				requestMethod="POST";
			}
			
			String sesStr = new StringBuilder("B1SESSION=").append(sessionID).append("; ROUTEID").toString();
			HttpRequest request ;
			// For example, "<order/>" is sent as application/xml and "{"a":1}" as
			// application/json; any text that isXML rejects stays JSON.
			String contentTypeValue = "application/json"; // Default to JSON
			if (isXML(data)) {
			    contentTypeValue = "application/xml";
			}
			HttpRequest.Builder requestBuilder= HttpRequest.newBuilder().uri(URI.create(apiUrl)).header("Content-Type", contentTypeValue)
					.header("Cookie", sesStr);
			if(apiAuthKeyValue != null && apiAuthKeyValue.trim().length()!=0) {
				BaseLogger.log("3", null ,null,
						new StringBuilder("Inside apiCallToPostDataa authorizationKey [")
								.append("****").append("]").toString());
			requestBuilder.header("Authorization", new StringBuilder("Bearer ").append(apiAuthKeyValue).toString());
			}
		if (requestMethod.equals("POST")) {
			    // The string goes out as given, without being parsed or re-encoded.
			    request = requestBuilder.POST(HttpRequest.BodyPublishers.ofString(data)).build();
		} else if (requestMethod.equals("GET")) {
		    request = requestBuilder.GET().build();
		} else if (requestMethod.equals("PUT")) {
		    request = requestBuilder.PUT(HttpRequest.BodyPublishers.ofString(data)).build();
		} else if (requestMethod.equals("DELETE")) {
		    request = requestBuilder.DELETE().build();
		} else if (requestMethod.equals("PATCH")) {
		    request = requestBuilder.method("PATCH", HttpRequest.BodyPublishers.ofString(data)).build();
		} else {
		    throw new IllegalArgumentException("Unsupported HTTP method: " + requestMethod);
		}
			
			HttpClient client = HttpClient.newBuilder().sslContext(defaultSSLContext()).build();
			HttpResponse response = client.send(request, HttpResponse.BodyHandlers.ofString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() Response Status = [").append(response.statusCode()).append("]").toString());
			
			BaseLogger.log("3", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() Response Body = [").append(response.body()).append("]").toString());
			
			resposeStr = (String) response.body();
			
			String callStatus = "S";
			
			// An XML answer carries no errorCode or error key to read, so it is not parsed as JSON.
			if(resposeStr!=null && resposeStr.trim().length()>0 && !isXML(resposeStr))
			{
				// A non-XML reply must be a JSON object; anything else throws and ends as an F log
				// entry.
				JSONObject responseObject = new JSONObject(resposeStr);
				
				if (responseObject.has("errorCode")) {
					System.out.print("Inside errorcode condition");
			        String errorCode = responseObject.optString("errorCode", "");
			        if (errorCode.equals("000")) {
			        	System.out.print("Inside if condition- errorcode=000");
			            callStatus = "S";
			        } else {
			        	System.out.print("Inside Else condition - errorcode other than 000");
			            callStatus = "E";
			        }
			    } 
				else if (responseObject.has("error")) {
					System.out.print("Inside else if - if object is error");
			        callStatus = "E";
			    }

			}
			
			if("".equalsIgnoreCase(E12GenericUtility.checkNull(apiLogTranId)))
			{
				// The raw data string is logged as the request, where the JSON overload logs
				// jsonData's text.
				apiUtility.writeApiCallLog(userInfo, resposeStr, callStatus, "", "", data, apiName, apiUrl, apiScope, apiType, refID, refSer);
			}
			else
			{
				apiUtility.updateApiCallLog(userInfo, resposeStr, callStatus, "", "", data, apiName, apiUrl, apiScope, apiType, refID, refSer, apiLogTranId);
			}
			
		} 
		catch (Exception e) 
		{
			BaseLogger.log("0", userInfo, null, new StringBuilder("E12ExternalAPICall.apiCallToPostData() Exception = [").append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			
			if("".equalsIgnoreCase(E12GenericUtility.checkNull(apiLogTranId)))
			{
				apiUtility.writeApiCallLog(userInfo, E12GenericUtility.getStackTrace(e), "F", "", "", data, apiName, apiUrl, apiScope, apiType, refID, refSer);
			}
			else
			{
				apiUtility.updateApiCallLog(userInfo, E12GenericUtility.getStackTrace(e), "F", "", "", data, apiName, apiUrl, apiScope, apiType, refID, refSer, apiLogTranId);
			}
			
			throw new ITMException(e);
		} 

		return resposeStr;
		
	}
	
	/**
	 * Looks only at the first and last non-whitespace characters: " <a>1</a> " counts as XML,
	 * while "<a> text" and "{}" do not; a null input throws.
	 */
	private boolean isXML(String input) {
	    return input.trim().startsWith("<") && input.trim().endsWith(">");
	}

	/**
	 * True only when the text parses as a JSON object; for example, "[1]" and "abc" both give
	 * false.
	 */
	private boolean isJSON(String input) {
	    try {
	        new JSONObject(input);
	        return true;
	    } catch (Exception e) {
	        return false;
	    }
	}
	
}
