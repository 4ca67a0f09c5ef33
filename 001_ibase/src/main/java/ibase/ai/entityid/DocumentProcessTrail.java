/*
 * Reads and writes rows of DOC_PROCESS_TRAIL, which are keyed by document id, process id and
 * process method, and builds empty JSON templates for such trails. configureProcTrail loads one
 * row's response, request and error text into the instance fields, and the getters expose them.
 * insertIntoDocProcTrail counts the matching rows, then updates or inserts and commits when a row
 * changed. Each database method opens its own connection to the user's transaction database and
 * closes it in its finally block. The JSON helpers never touch the database.
 */
package ibase.ai.entityid;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.sql.CLOB;

import org.json.JSONObject;

public class DocumentProcessTrail {
	/**
	 * These start as empty strings, so the getters return "" when configureProcTrail is never
	 * called or finds no matching row.
	 */
	String docId = "";
	String processId = "";
	String responseData = "";
	String requestParams = "";
	String errorInfo = "";
	
	UserInfoBean userInfo = null;
	
	/**
	 * Uses only the first matching row, and leaves the fields unchanged if none matches. Any
	 * failure is logged and rethrown wrapped in ITMException, so callers must handle it.
	 */
	public void configureProcTrail(String docId, String procMethod, String processId, UserInfoBean userInfo) throws ITMException{
		StringBuilder metaData = new StringBuilder();
		metaData.append(" Inside DocumentProcessTrail configureProcTrail docId [").append(docId).append("] processId [").append(processId).append("]");
		BaseLogger.log("3", userInfo, null , 	metaData.toString());
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		ConnDriver connDriver = new ConnDriver();
		String getSql = "SELECT RESPONSE_DATA, REQUEST_PARAM, ERROR_INFO FROM DOC_PROCESS_TRAIL WHERE DOC_ID=? AND PROCESS_ID=? AND PROC_MTD=?";
		try {
			conn = connDriver.getConnectDB(userInfo.getTransDB());
			pstmt = conn.prepareStatement(getSql);
			pstmt.setString(1,docId);
			pstmt.setString(2,processId);
			pstmt.setString(3,procMethod);
			rs = pstmt.executeQuery();
			if(rs.next()){
				Clob c = rs.getClob("RESPONSE_DATA");
				// The whole CLOB is read as one string: getSubString counts from 1, and the length
				// is cast to int.
				String resposeData = c.getSubString(1, (int) c.length());
				setResponseData(resposeData);
				setRequestParams(rs.getString("REQUEST_PARAM"));
				setErrorInfo(rs.getString("ERROR_INFO"));
			}
			// The statement and result set are closed here and set to null, so the null checks in
			// finally skip them instead of closing them twice.
			if(pstmt!= null){
				pstmt.close();
				pstmt = null;
			}
			if(rs!=null){
				rs.close();
				rs = null;
			}
		 }catch(Exception e){
			BaseLogger.log("0", null, "DocumentProcessTrail.configureProcTrail()", "Exception in configureProcTrail[catch] : "+e);
			throw new ITMException(e);
		 } 
		finally{
			try{
				if(pstmt!= null){
					pstmt.close();
					pstmt = null;
				}
				if(rs!=null){
					rs.close();
					rs = null;
				}
				if(conn != null){
					conn.close();// Need to close to correspond connection
					conn = null;
				}
			}catch(Exception e){
				BaseLogger.log("0", null, "DocumentProcessTrail.configureProcTrail()", "Exception in configureProcTrail[finally] : "+e);
			}
		}
	}
	
	public String getDocId() {
		return docId;
	}
	 
	public void setDocId(String docId) {
		this.docId = docId;
	}
	
	public String getProcessId() {
		return processId;
	}
	
	public void setProcessId(String processId) {
		this.processId = processId;
	}
	
	public String getResponseData() {
		return responseData;
	}
	
	public void setResponseData(String responseData) {
		this.responseData = responseData;
	}
	
	public String getRequestParams() {
		return requestParams;
	}
	
	public void setRequestParams(String requestParams) {
		this.requestParams = requestParams;
	}
	
	public String getErrorInfo() {
		return errorInfo;
	}
	
	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	/**
	 * Returns the number of rows updated or inserted. Any exception is logged and swallowed rather
	 * than thrown, so a failure reaches the caller only as a result of 0.
	 */
	public int insertIntoDocProcTrail(String docId, String procMethod, String processId, String responseData, String requestParams, String errorInfo, UserInfoBean userInfo) throws ITMException{
		StringBuilder metaData = new StringBuilder();						
		metaData.append(" Inside DocumentProcessTrail insertIntoDocProcTrail [").append(docId).append("] processId [").append(processId).append("]");
		BaseLogger.log("3", userInfo, null , 	metaData.toString());
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		ConnDriver connDriver = new ConnDriver();
		
		int count = 0;
		int result = 0;
		
		try {
			conn = connDriver.getConnectDB(userInfo.getTransDB());
			
			// This count picks the branch: a count of 1 or more leads to an UPDATE of every
			// matching row, and 0 leads to an INSERT of a new row.
			String cntSql = "SELECT COUNT(*) AS COUNT FROM DOC_PROCESS_TRAIL WHERE DOC_ID=? AND PROCESS_ID=? AND PROC_MTD=?";
			
			pstmt = conn.prepareStatement(cntSql);
			pstmt.setString(1,docId);
			pstmt.setString(2,processId);
			pstmt.setString(3,procMethod);
			rs = pstmt.executeQuery();
			if(rs.next()){
				count = rs.getInt("COUNT");	
			}
			if(pstmt!= null)
			{
				pstmt.close();
				pstmt = null;
			}
			if(rs!=null)
			{
				rs.close();
				rs = null;
			}
			
			BaseLogger.log("3", userInfo, null , "count:::"+count);
			
			
			if(count>0)
			{
				String updateSQL = "UPDATE DOC_PROCESS_TRAIL SET RESPONSE_DATA=?, REQUEST_PARAM=?, ERROR_INFO=? WHERE DOC_ID=? AND PROCESS_ID=? AND PROC_MTD=?";
				
				pstmt = conn.prepareStatement(updateSQL);
				
				// A temporary CLOB that lasts for the session is created on the underlying
				// connection, and the response text is written into it from position 1.
				CLOB clob = CLOB.createTemporary(conn.getMetaData().getConnection(), true, CLOB.DURATION_SESSION);
				BaseLogger.log("3", userInfo, null , "responseData:::"+responseData);
				clob.putString(1, responseData);
				pstmt.setClob(1, clob);
				
				// Text of 1000 characters or more is cut to its first 999, so 1200 characters
				// become 999; text of 999 characters or fewer is stored unchanged.
				pstmt.setString(2,requestParams.length()>=1000?requestParams.substring(0, 999):requestParams);
				pstmt.setString(3,errorInfo.length()>=1000?errorInfo.substring(0, 999):errorInfo);
				pstmt.setString(4,docId);
				pstmt.setString(5,processId);
				pstmt.setString(6,procMethod);
				
				result = pstmt.executeUpdate();
				
				// Commits only when the update changed at least one row; when it changed none,
				// nothing is committed.
				if(result>0)
				{
					conn.commit();
				}
				
				if(pstmt!= null)
				{
					pstmt.close();
					pstmt = null;
				}
			}
			else
			{
				String insertSQL = "INSERT INTO DOC_PROCESS_TRAIL(DOC_ID, PROCESS_ID, PROC_MTD, RESPONSE_DATA, REQUEST_PARAM, ERROR_INFO) VALUES(?,?,?,?,?,?)";
				pstmt = conn.prepareStatement(insertSQL);
				pstmt.setString(1,docId);
				pstmt.setString(2,processId);
				pstmt.setString(3,procMethod);
				
				// The insert branch builds the CLOB the same way as the update branch, but binds
				// it as the fourth parameter.
				CLOB clob = CLOB.createTemporary(conn.getMetaData().getConnection(), true, CLOB.DURATION_SESSION);
				BaseLogger.log("3", userInfo, null , "responseData:::"+responseData);
				clob.putString(1, responseData);
				BaseLogger.log("3", userInfo, null , "clob:::"+clob);
				pstmt.setClob(4, clob);
				
				BaseLogger.log("3", userInfo, null , "requestParams:::"+requestParams);
				
				pstmt.setString(5,requestParams.length()>=1000?requestParams.substring(0, 999):requestParams);
				
				BaseLogger.log("3", userInfo, null , "errorInfo1:::"+errorInfo);
				
				pstmt.setString(6,errorInfo.length()>=1000?errorInfo.substring(0, 999):errorInfo);
				
				result = pstmt.executeUpdate();
				
				if(result>0)
				{
					conn.commit();
				}
				
				if(pstmt!= null){
					pstmt.close();
					pstmt = null;
				}
			}
		 }
		catch(Exception e){
			BaseLogger.log("0", null, "DocumentProcessTrail.insertIntoDocProcTrail()", "Exception in insertIntoDocProcTrail[catch] : "+e);
		 } 
		finally{
			try{
				if(pstmt!= null)
				{
					pstmt.close();
					pstmt = null;
				}
				if(rs!=null)
				{
					rs.close();
					rs = null;
				}
				if(conn != null)
				{
					conn.close();
					conn = null;
				}
			}catch(Exception e){
				BaseLogger.log("0", null, "DocumentProcessTrail.insertIntoDocProcTrail()", "Exception in insertIntoDocProcTrail[finally] : "+e);
			}
		}
		return result;
	}
	
	
/**
 * Builds one trail entry whose four keys match the table's column names. If a put fails, the error
 * is logged and the partly filled object is still returned.
 */
public JSONObject setProcTrailJSON(String procMethod,String responseData,String requestParam,String errorInfo){
		
		JSONObject tempJSON = new JSONObject();
		try{
			tempJSON.put("PROC_MTD", procMethod);
			tempJSON.put("RESPONSE_DATA", responseData);
			tempJSON.put("REQUEST_PARAM", requestParam);
			tempJSON.put("ERROR_INFO", errorInfo);
				
		 }catch(Exception e){
		    BaseLogger.log("0", null, "DocumentProcessTrail.getProcTrailJSON()", "Exception in getProcTrailJSON[catch] : "+e);
		 }
		return tempJSON;
	}
	
	/**
	 * Each method name becomes a key whose value is an entry with PROC_MTD set to procApiName and
	 * the other three values empty. For example, {"a","b"} with "X" gives
	 * {"a":{"PROC_MTD":"X",...},"b":{...}}. A repeated name overwrites the earlier key. A null
	 * array throws inside the try, so it is logged and an empty object is returned.
	 */
	public JSONObject createDocTrailJSON(String[] procMethods,String procApiName)
	{
		 JSONObject tempJSON = new JSONObject();
		 try{
			 for(int i=0;i<procMethods.length;i++)
			 {
				 // Logging uses the userInfo field, not a parameter, because this method receives
				 // no user.
				 BaseLogger.log("3", userInfo, null , "createDocTrailJSON procMethods[i]:::"+procMethods[i]);
				 tempJSON.put(procMethods[i], setProcTrailJSON(procApiName, "", "", ""));
			 }
		 }catch(Exception e){
		    BaseLogger.log("0", null, "DocumentProcessTrail.createTrailJSON()", "Exception in createTrailJSON[catch] : "+e);
		 }
		BaseLogger.log("3", userInfo, null , "createDocTrailJSON tempJSON:::"+tempJSON);
		return tempJSON;
	}
}
