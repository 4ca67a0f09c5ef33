/*
 * Stores and reads processing settings for a document: a processing method, an AI template, a JSON
 * block of variables, an entity name and two keywords. They are keyed by document type, entity
 * type, entity code and file type. saveOverviewData writes a DOC_TYPE_PROC row through Hibernate,
 * and getDocTypeProcObj decides whether that is an insert or an update. The readers use plain JDBC
 * and fall back from the per-entity row to DOC_TYPE or PROC_MTDS defaults. getDocTypeProcParams
 * then hands the variables to updateDefaultValue, which fills each one's defaultValue through
 * getSQLData or getRestAPIData. Those two read their inputs from the settings object first, then
 * from the user info XML through getFromUserInfo, then use the name itself.
 */
package ibase.hibernate.dao;

import ibase.hibernate.bean.DocTypeProc;
import ibase.hibernate.utility.HibernateUtil;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocTypeProcDAO {	

	/**
	 * Inserts or updates the DOC_TYPE_PROC row named by the four key fields in overViewObj.
	 * getDocTypeProcObj loads any existing row in its own session and closes it, so the entity it
	 * returns is detached. saveOrUpdate attaches it to this session and updates it, or inserts the
	 * new object. An absent key becomes "" through optString and checkNull, so a blank key matches
	 * or creates a row with empty key columns.
	 */
	public void saveOverviewData(UserInfoBean userInfo, JSONObject overViewObj) throws ITMException {
		Session session = null;
		Transaction tx = null;
		DocTypeProc docTypeProcDoc = null;
		try {
			String transDB = userInfo.getTransDB();
			String docType = checkNull(overViewObj.optString("doc_type"));
			String entType = checkNull(overViewObj.optString("ent_type"));
			String entCode = checkNull(overViewObj.optString("ent_code"));
			String fileType = checkNull(overViewObj.optString("file_type"));
			session = HibernateUtil.getSessionFactory(transDB).openSession();

			tx = session.beginTransaction();
			
			// The lookup uses the trimmed key values, so " D1 " and "D1" address the same row.
			docTypeProcDoc = getDocTypeProcObj(docType, entType, entCode, fileType, transDB);
			if (docTypeProcDoc == null) {
				BaseLogger.log("3", userInfo, null, "In if DocTypeProc is null");
				// Key fields are set only on a new object; an existing row keeps the keys it was
				// loaded with.
				docTypeProcDoc = new DocTypeProc();
				docTypeProcDoc.setDocType(checkNull(overViewObj.optString("doc_type")));
				docTypeProcDoc.setEntType(checkNull(overViewObj.optString("ent_type")));
				docTypeProcDoc.setEntCode(checkNull(overViewObj.optString("ent_code")));
				docTypeProcDoc.setFileType(checkNull(overViewObj.optString("file_type")));
			}
			
			// The non-key fields are always overwritten, so a field missing from overViewObj
			// clears the stored value to "".
			docTypeProcDoc.setEntName(checkNull(overViewObj.optString("ent_name")));
			docTypeProcDoc.setProcMtd(checkNull(overViewObj.optString("proc_mtd")));
			docTypeProcDoc.setAiProcTempl(checkNull(overViewObj.optString("ai_proc_templ")));
			docTypeProcDoc.setAiProcVariables(checkNull(overViewObj.optString("ai_proc_variables")));
			docTypeProcDoc.setKeyword1(checkNull(overViewObj.optString("keyword1")));
			docTypeProcDoc.setKeyword2(checkNull(overViewObj.optString("keyword2")));
			
			BaseLogger.log("2", userInfo, null, new StringBuilder(
					"In saveOverviewData data to insert or update :[").append(docTypeProcDoc)
					.append("]").toString());
			session.saveOrUpdate(docTypeProcDoc);
			// flush sends the pending insert or update to the database before commit ends the
			// transaction.
			session.flush();
			tx.commit();
			session.close();			
		} catch (HibernateException he) {
			BaseLogger.log("0", userInfo, null,
					new StringBuilder("HibernateException in saveOverviewData :[")
							.append(E12GenericUtility.getStackTrace(he))
							.append("]").toString());
			he.printStackTrace();
			throw new ITMException(he);
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null,
					new StringBuilder("Exception in saveOverviewData :[")
							.append(E12GenericUtility.getStackTrace(e))
							.append("]").toString());
			e.printStackTrace();
			throw new ITMException(e);
		} finally {
			try {
				// Rollback runs only while the transaction is still active, that is when commit
				// was not reached; after a successful commit isActive is false, so nothing is
				// undone. Errors during cleanup are ignored.
				if (tx != null && tx.isActive()) {
					tx.rollback();
				}
				session.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Returns a JSON object that echoes the four keys and adds proc_mtd, ent_name, ai_proc_templ,
	 * ai_proc_variables, keyword1 and keyword2. Blank settings are taken from DOC_TYPE, and then
	 * updateDefaultValue resolves the variables' default values. SQL failures are rethrown as
	 * ITMException.
	 */
	public JSONObject getDocTypeProcParams(UserInfoBean userInfo, String docType, String entType, String entCode, String fileType) throws ITMException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;
		String defsql = null;
		ConnDriver connDriver = new ConnDriver();
		JSONObject docTypeProcObj = new JSONObject();
		try {

			docTypeProcObj.put("doc_type", docType);
			docTypeProcObj.put("ent_type", entType);
			docTypeProcObj.put("ent_code", entCode);
			docTypeProcObj.put("file_type", fileType);
			conn = connDriver.getConnectDB(userInfo);
			sql = "SELECT PROC_MTD, AI_PROC_TEMPL, AI_PROC_VARIABLES, ENT_NAME, KEYWORD1, KEYWORD2 FROM DOC_TYPE_PROC WHERE DOC_TYPE = ? AND ENT_TYPE = ? AND ENT_CODE = ? AND FILE_TYPE = ?";

			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, docType);
			pstmt.setString(2, entType);
			pstmt.setString(3, entCode);
			pstmt.setString(4, fileType);
			rs = pstmt.executeQuery();
			// If several rows match, each one overwrites the same keys, so the last row read wins;
			// with no row, only the four keys are present.
			while (rs.next()) {
				docTypeProcObj.put("proc_mtd", rs.getString("PROC_MTD"));
				docTypeProcObj.put("ent_name", rs.getString("ENT_NAME"));
				Clob templClob = rs.getClob("AI_PROC_TEMPL");            
				InputStream templInputStream = templClob != null ? templClob.getAsciiStream() : null;
	            // Reads the whole CLOB as a String (CLOB positions start at 1); a null CLOB gives
	            // "".
	            String aiProcTempl = templClob != null ? templClob.getSubString(1, (int) templClob.length()) : "";
				Clob variablesClob = rs.getClob("AI_PROC_VARIABLES");
				InputStream variableInputStream = variablesClob != null ? variablesClob.getAsciiStream() : null;
	            String aiProcVar = variablesClob != null ? variablesClob.getSubString(1, (int) variablesClob.length()) : "";
				docTypeProcObj.put("ai_proc_templ", aiProcTempl);
				docTypeProcObj.put("ai_proc_variables", aiProcVar);
				docTypeProcObj.put("keyword1", rs.getString("KEYWORD1"));
				docTypeProcObj.put("keyword2", rs.getString("KEYWORD2"));
				BaseLogger.log("3", null, null, new StringBuilder("docTypeProcObj :: configured proc_mtd & proc_instr : [").append(docTypeProcObj.toString()).append("]").toString());	
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt= null;
			
			// Falls back to DOC_TYPE when any of the method, template or variables is blank. Only
			// the blank fields are then filled, so per-entity values take precedence. Example:
			// proc_mtd "X" with an empty template keeps "X" and takes the template from DOC_TYPE.
			// ent_name and the keywords have no default.
			if(("".equalsIgnoreCase(E12GenericUtility.checkNull(docTypeProcObj.optString("proc_mtd")))) || ("".equalsIgnoreCase(E12GenericUtility.checkNull(docTypeProcObj.optString("ai_proc_templ")))) || ("".equalsIgnoreCase(E12GenericUtility.checkNull(docTypeProcObj.optString("ai_proc_variables"))))){
				defsql = "SELECT DEF_PROC_MTD, AI_PROC_TEMPL, AI_PROC_VARIABLES FROM DOC_TYPE WHERE DOC_TYPE=?";
				pstmt = conn.prepareStatement(defsql);
				pstmt.setString(1, docType);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					Clob templClob = rs.getClob("AI_PROC_TEMPL");            
					InputStream templInputStream = templClob != null ? templClob.getAsciiStream() : null;
		            String aiProcTempl = templClob != null ? templClob.getSubString(1, (int) templClob.length()) : "";
					Clob variablesClob = rs.getClob("AI_PROC_VARIABLES");
					InputStream variableInputStream = variablesClob != null ? variablesClob.getAsciiStream() : null;
		            String aiProcVar = variablesClob != null ? variablesClob.getSubString(1, (int) variablesClob.length()) : "";
					// Each of the three fields is checked on its own, not as an else-if chain, so
					// a single DOC_TYPE row can fill any mix of them.
					if(("".equalsIgnoreCase(E12GenericUtility.checkNull(docTypeProcObj.optString("proc_mtd"))))){
						docTypeProcObj.put("proc_mtd", rs.getString("DEF_PROC_MTD"));  
					} if(("".equalsIgnoreCase(E12GenericUtility.checkNull(docTypeProcObj.optString("ai_proc_templ"))))){
						docTypeProcObj.put("ai_proc_templ", aiProcTempl);
					} if(("".equalsIgnoreCase(E12GenericUtility.checkNull(docTypeProcObj.optString("ai_proc_variables"))))){
						docTypeProcObj.put("ai_proc_variables", aiProcVar);
					}								 

					BaseLogger.log("3", null, null, new StringBuilder("docTypeProcObj :: default proc_mtd & proc_instr : [").append(docTypeProcObj.toString()).append("]").toString());	
				}

				rs.close();
				rs = null;
				pstmt.close();
				pstmt= null;
			}

			//Resolve the default values of the configured variables
			updateDefaultValue(userInfo,docTypeProcObj);		
			BaseLogger.log("3", null, "DocTypeProcDAO.getDocTypeProcParams()", new StringBuilder(" docTypeProcObj::: [").append(docTypeProcObj).append("]").toString());	
			
		} catch (Exception e) {
			BaseLogger.log("0", null, "DocTypeProcDAO.getDocTypeProcParams()", new StringBuilder(" Exception in getDocTypeProcParams : ").append(e).toString());
			throw new ITMException(e);
		} finally {
			try {
				// Closes whatever is still open. Resources closed on the normal path were set to
				// null, so they are skipped here.
				if (conn != null) {
					conn.close();
					conn = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				BaseLogger.log("0", null, "DocTypeProcDAO.getDocTypeProcParams()", new StringBuilder(" Exception in getDocTypeProcParams Finally : ").append(e).toString());	
			}
		}
		return docTypeProcObj;
	}
	/**
	 * ai_proc_variables must be a JSON object whose values are arrays of variable objects, such as
	 * {"g":[{"type":"SQL","def_source":"SELECT NAME FROM T WHERE
	 * CODE=?","def_source_input":"ent_code"}]}. Each variable whose type is SQL or RestAPI (any
	 * case) gets a defaultValue. Other types are left as they are.
	 */
	public void updateDefaultValue(UserInfoBean userInfo, JSONObject docTypeProcObj) throws ITMException{
		JSONObject argumentJson = null;
		JSONArray argumentJSONArr = null;
		JSONObject procVariableObj = null;
		String str = "";
		String type = "";
		try
		{
			str = docTypeProcObj.optString("ai_proc_variables");
			argumentJson = new JSONObject(str);
			Iterator<String> keys = argumentJson.keys();
			while( keys.hasNext() )
			{
				String key = keys.next();
				argumentJSONArr = argumentJson.optJSONArray(key);
				// Each value must be a JSON array; anything else makes optJSONArray return null,
				// and the exception that follows ends the whole resolution in the catch below.
				for (int i = 0; i < argumentJSONArr.length(); i++)
				{
					procVariableObj = argumentJSONArr.optJSONObject(i);
					type = procVariableObj.optString("type");
					if(type.equalsIgnoreCase("SQL"))
					{
						// For SQL, def_source is the query and def_source_input lists the
						// colon-separated names that supply its parameters.
						String sql = procVariableObj.optString("def_source");
						String defSrcInput = procVariableObj.optString("def_source_input");
						String actualValue = getSQLData(userInfo,docTypeProcObj,procVariableObj,sql, defSrcInput);
						procVariableObj.put("defaultValue",actualValue);
					}
					else if(type.equalsIgnoreCase("RestAPI"))
					{
						String url = procVariableObj.optString("def_source");
						String defSrcInput = procVariableObj.optString("def_source_input");
						String actualValue = getRestAPIData(userInfo,docTypeProcObj,procVariableObj,url,defSrcInput);
						procVariableObj.put("defaultValue",actualValue);
					}                    
				}
			}
			// Replaces the variables string with the parsed object, so callers receive a
			// JSONObject here rather than text.
			docTypeProcObj.put("ai_proc_variables", argumentJson);
		}
		catch(Exception e)
		{
			// Any failure, including text that is not JSON or is blank, is logged and swallowed.
			// The put above is the last step, so on failure ai_proc_variables stays the original
			// string and no defaultValue reaches the caller.
			BaseLogger.log("0", null, "DocTypeProcDAO.updateDefaultValue()", new StringBuilder(" Exception in updateDefaultValue  : ").append(e).toString());
		}
	}
	/**
	 * Builds a query string from def_source_input, calls the endpoint in def_source and returns
	 * the response as text. Each colon-separated entry has the form "param.sourceKey". Its value
	 * comes from docTypeProcObj, then the user info, then the sourceKey itself. Example:
	 * "cust.ent_code:site.siteCode" with ent_code "C01" and no siteCode anywhere gives
	 * "cust=C01&site=siteCode".
	 */
	private String getRestAPIData(UserInfoBean userInfo, JSONObject docTypeProcObj, JSONObject procVariableObj, String url,	String defSrcInput) throws ITMException 
	{ 
		String returnValue = ""; 
		String[] defSrcInputArr = null; 
		try 
		{ 
			defSrcInputArr = defSrcInput.split(":");
			String userInfoXML = userInfo.toString(); 
			StringBuffer sb = new StringBuffer(); 	
			Document userInfoDom = new E12GenericUtility().parseString(userInfoXML); 
			NodeList tempNodeList = userInfoDom.getElementsByTagName("UserInfo"); 
			
			for (int i = 0; i < defSrcInputArr.length; i++) 
			{ 
				// each entry has the form "key.mappedKey"
				String keys = defSrcInputArr[i];
				String[] keyArr = keys.split("\\.");
				String key = keyArr[0];
				// An entry without a dot has no second part, so indexing it throws, and the
				// exception is rethrown as ITMException.
				String mappedKey = keyArr[1];
				String value = docTypeProcObj.optString(mappedKey);
				
				if("".equalsIgnoreCase(E12GenericUtility.checkNull(value)))
				{ 
					value = getFromUserInfo(mappedKey, tempNodeList); 
				} 
				if("".equalsIgnoreCase(E12GenericUtility.checkNull(value))){
					value = mappedKey;
				}
				// Only the first pair is written without a leading "&".
				if(i==0)
				{ 
					sb.append(key+"="+value); 
				}
				else
				{ 
					sb.append("&"+key+"="+value); 
				} 
			} 
			String extWebServiceURL  = procVariableObj.optString("def_source");
			InputStream postDataInputStream = null;  			
			 // A def_source that does not start with "http" is treated as relative and prefixed
			 // with CommonConstants.TOMCAT_HOME, calling setIBASEHOME first when that is empty.
			 if (!extWebServiceURL.startsWith("http")){ 
					if (CommonConstants.TOMCAT_HOME == null || CommonConstants.TOMCAT_HOME.length() == 0) { 
						CommonConstants.setIBASEHOME(); 
					}
					extWebServiceURL = new StringBuilder(String.valueOf(CommonConstants.TOMCAT_HOME)).append(extWebServiceURL).toString(); 
				}
			 userInfo.toString();
			 String queryParamStr = sb.toString();
			 if (queryParamStr != null) { 
					// The query string is encoded as UTF-8 and passed to makeRequest as a byte
					// stream together with the session id.
					postDataInputStream = new ByteArrayInputStream(queryParamStr.getBytes(StandardCharsets.UTF_8)); 
				} 
			byte[] responseData = E12GenericUtility.makeRequest(extWebServiceURL,postDataInputStream,0,userInfo.getSesstionId());
			// The response bytes are decoded with the platform default charset.
			returnValue = new String(responseData);
		 } 
		catch (Exception e) 
		{ 
			BaseLogger.log("0", null, "DocTypeProcDAO.getrestAPIData()",new StringBuilder(" Exception in getrestAPIData  : ").append(e).toString()); 
			throw new ITMException(e);
		}
		return returnValue;
	}
	
	/**
	 * Runs the given SQL, binding its parameters from the document type data or
	 * the user info, and returns the first column of all rows joined by ", ".
	 */
	private String getSQLData(UserInfoBean userInfo, JSONObject docTypeProcObj, JSONObject procVariableObj, String sql, String defSrcInput) throws ITMException {
		// Opens its own connection for each call, so every SQL variable costs one connection.
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ConnDriver connDriver = new ConnDriver();
		String[] defSrcInputArr = null;
		String returnValue = "";
		try {

			defSrcInputArr = defSrcInput.split(":");
			String userInfoXML = userInfo.toString();
			Document userInfoDom = new E12GenericUtility()
					.parseString(userInfoXML);
			NodeList tempNodeList = userInfoDom.getElementsByTagName("UserInfo");

				conn = connDriver.getConnectDB(userInfo);
				pstmt = conn.prepareStatement(sql);
				// Parameters are bound only when the SQL contains "?". In that case every name in
				// def_source_input binds in order, starting at index 1, so the number of names
				// must equal the number of placeholders.
				if (sql.indexOf("?") != -1)
				{
					int k = 1;
					for (int i = 0; i < defSrcInputArr.length; i++)
					{
					String key = defSrcInputArr[i];
					// Looks up the parameter in docTypeProcObj, then the user info, then uses the
					// name itself as the value.
					String parameter = docTypeProcObj.optString(key);
					if ("".equalsIgnoreCase(E12GenericUtility.checkNull(parameter)))
					{
						parameter = getFromUserInfo(key, tempNodeList);
					}
					if("".equalsIgnoreCase(E12GenericUtility.checkNull(parameter)))
					{
						parameter = key;
					}
					pstmt.setString(k, parameter);
					k++;
				}

			}

			rs = pstmt.executeQuery();
			while (rs.next())
			{ 
				// A row is appended only when the result so far is non-blank, so blank leading
				// values are dropped. Example: rows null, "A", "B" give "A, B"; rows "A", null
				// give "A, "; no rows give "".
				if("".equalsIgnoreCase(checkNull(returnValue)))
				{
					returnValue = checkNull(rs.getString(1));
				}
				else
				{
					returnValue = returnValue+", "+checkNull(rs.getString(1));
				}
				
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
		} catch (Exception e) {
			BaseLogger.log("0", null, "DocTypeProcDAO.getSQLData()", new StringBuilder(" Exception in getSQLData  : ").append(e).toString());
			throw new ITMException(e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				BaseLogger.log("0", null, "DocTypeProcDAO.getSQLData()", new StringBuilder(" Exception in getSQLData Finally : ").append(e).toString());
			}
		}

		return returnValue;
	}	

	/**
	 * Searches the direct children of the first UserInfo element for a node whose name matches
	 * key, ignoring case, and returns the value of its first child, normally its text. An element
	 * with no children returns its own node value, which DOM defines as null for elements; callers
	 * treat that as blank. With no match, or no UserInfo element (the exception is caught), the
	 * result is "".
	 */
	private String getFromUserInfo(String key, NodeList tempNodeList) {	
	    String value = "";
	    try {	    	
	        Node rootNode = tempNodeList.item(0);
	        NodeList propNodeList = rootNode.getChildNodes();
	        int noOfProps = propNodeList.getLength();
	        for (int propCtr = 0; propCtr < noOfProps; propCtr++) {
	            Node propNode = propNodeList.item(propCtr);
	            if (propNode == null)
	                continue;
	            String propName = propNode.getNodeName();
	            if (propName.equalsIgnoreCase(key)) {
	                if (propNode.getFirstChild()!=null) {
	                    value = propNode.getFirstChild().getNodeValue();
	                    break;
	                } else {
	                    value = propNode.getNodeValue();
	                    break;
	                }
	            }
	        }
	    } catch(Exception e) {
	        BaseLogger.log("0", null, "DocTypeProcDAO.getParameter()", new StringBuilder(" Exception in getParameter  : ").append(e).toString());
	    }
	    return value;
	}
	/**
	 * Maps null, "null" and "undefined" (any case) to "" and trims everything else. The words are
	 * checked before trimming, so " null " becomes "null", not "".
	 */
	public String checkNull(String input) {
		if (input == null || "null".equalsIgnoreCase(input) || "undefined".equalsIgnoreCase(input)) {
			input = "";
		}
		return input.trim();
	}
	
	/**
	 * Returns the first DOC_TYPE_PROC entity matching all four keys, or null. A HibernateException
	 * is logged and also yields null, so saveOverviewData would then build a new object. The
	 * session is closed before returning.
	 */
	private DocTypeProc getDocTypeProcObj(String docType, String entType, String entCode, String fileType, String transDB) {
		Session session = null;
		DocTypeProc docTypeProc = null;
		Query query = null;
		try {
			session = HibernateUtil.getSessionFactory(transDB).openSession();
			query = session.createQuery("from DocTypeProc where docType=:docType and entType=:entType and entCode=:entCode and fileType=:fileType");
			query.setParameter("docType", docType);
			query.setParameter("entType", entType);
			query.setParameter("entCode", entCode);
			query.setParameter("fileType", fileType);
			List<DocTypeProc> docTypeProcList = query.getResultList();
			BaseLogger.log("3", null, null,"data for geting getDocTypeProcObj in docTypeProcList:::"+docTypeProcList);
			if (docTypeProcList != null && docTypeProcList.size() > 0) {
				docTypeProc = docTypeProcList.get(0);
				BaseLogger.log("3", null, null,"data for geting getDocTypeProcObj in docTypeProc:::"+docTypeProc);
			}
			
		} catch(HibernateException e){
			BaseLogger.log("0", null, null,"HibernateException getDocTypeProcObj :");
			BaseLogger.log("0", null, null,e.getMessage());
			BaseLogger.log("0", null, null,"Exception in [getDocTypeProcObj]:::" + e.getMessage());
		} finally {
			try {
				session.close();
			} catch (Exception e) {
			}
		}
		return docTypeProc;
	}

	/**
	 * Returns JSON array text of method names from PROC_MTDS for the document type. When there are
	 * none, it returns DOC_TYPE's default method instead. Example: no PROC_MTDS rows and
	 * DEF_PROC_MTD "OCR" give ["OCR"]; no DOC_TYPE row either gives "[]".
	 */
	public String getProcMethodList(UserInfoBean userInfo, String docType) throws ITMException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;
		String defSql = null;
		ConnDriver connDriver = new ConnDriver();
		JSONArray procMethodJSONArr = new JSONArray();
		boolean result = true;
		try {
			conn = connDriver.getConnectDB(userInfo);
			sql = "SELECT PROC_MTD FROM PROC_MTDS WHERE DOC_TYPE = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, docType);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				result = false;
				procMethodJSONArr.put(rs.getString("PROC_MTD"));
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			// result stays true only when the first query returned no rows.
			if (result) {
				defSql = "SELECT DEF_PROC_MTD FROM DOC_TYPE WHERE DOC_TYPE = ?";
				pstmt = conn.prepareStatement(defSql);
				pstmt.setString(1, docType);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					procMethodJSONArr.put(rs.getString("DEF_PROC_MTD"));
				}
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
			}

		} catch (Exception e) {
			BaseLogger.log("0", null, "DocTypeProcDAO.getProcMethodList()", new StringBuilder(" Exception in getProcMethodList : ").append(e).toString());
			throw new ITMException(e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}

			} catch (Exception e) {
				BaseLogger.log("0", null, "DocTypeProcDAO.getProcMethodList()", new StringBuilder(" Exception in getProcMethodList Finally : ").append(e).toString());
			}
		}
		return procMethodJSONArr.toString();
	}

	/**
	 * Returns the template, variables and keywords for one method. It reads the per-entity
	 * DOC_TYPE_PROC row first and falls back to PROC_MTDS only when no such row exists. Blank
	 * fields in an existing row are not filled, and keywords come only from the entity row. The
	 * variables are returned as stored text, without updateDefaultValue.
	 */
	public JSONObject getProcessMethodParams(UserInfoBean userInfo, String documentType, String procApiName, String entCode, String entType, String fileType) throws ITMException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String defsql = null;
		String sql = null;
		ConnDriver connDriver = new ConnDriver();
		JSONObject procMethodObj = new JSONObject();
		boolean result = true;
		try {
			conn = connDriver.getConnectDB(userInfo);
			sql = "SELECT AI_PROC_TEMPL, AI_PROC_VARIABLES, KEYWORD1, KEYWORD2 FROM DOC_TYPE_PROC WHERE DOC_TYPE = ? AND ENT_TYPE = ? AND ENT_CODE = ? AND FILE_TYPE = ? AND PROC_MTD = ?";

			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, documentType);
			pstmt.setString(2, entType);
			pstmt.setString(3, entCode);
			pstmt.setString(4, fileType);
			pstmt.setString(5, procApiName);
			rs = pstmt.executeQuery();
			// If several rows match, the last one read wins.
			while (rs.next()) {
				result = false;
				Clob templClob = rs.getClob("AI_PROC_TEMPL");            
				InputStream templInputStream = templClob != null ? templClob.getAsciiStream() : null;
	            String aiProcTempl = templClob != null ? templClob.getSubString(1, (int) templClob.length()) : "";
				Clob variablesClob = rs.getClob("AI_PROC_VARIABLES");
				InputStream variableInputStream = variablesClob != null ? variablesClob.getAsciiStream() : null;
	            String aiProcVar = variablesClob != null ? variablesClob.getSubString(1, (int) variablesClob.length()) : "";
				procMethodObj.put("ai_proc_templ", aiProcTempl);
				procMethodObj.put("ai_proc_variables", aiProcVar);
				procMethodObj.put("keyword1", rs.getString("KEYWORD1"));
				procMethodObj.put("keyword2", rs.getString("KEYWORD2"));
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			if (result) {
				defsql = "SELECT AI_PROC_TEMPL,AI_PROC_VARIABLES FROM PROC_MTDS WHERE DOC_TYPE = ? AND PROC_MTD = ?";
				pstmt = conn.prepareStatement(defsql);
				pstmt.setString(1, documentType);
				pstmt.setString(2, procApiName);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					Clob templClob = rs.getClob("AI_PROC_TEMPL");            
					InputStream templInputStream = templClob != null ? templClob.getAsciiStream() : null;
		            String aiProcTempl = templClob != null ? templClob.getSubString(1, (int) templClob.length()) : "";
					Clob variablesClob = rs.getClob("AI_PROC_VARIABLES");
					InputStream variableInputStream = variablesClob != null ? variablesClob.getAsciiStream() : null;
		            String aiProcVar = variablesClob != null ? variablesClob.getSubString(1, (int) variablesClob.length()) : "";
					procMethodObj.put("ai_proc_templ", aiProcTempl);
					procMethodObj.put("ai_proc_variables", aiProcVar);
				}
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
			}

		} catch (Exception e) {
			BaseLogger.log("0", null, "DocTypeProcDAO.getProcessMethodParams()", new StringBuilder(" Exception in getProcessMethodParams : ").append(e).toString());
			throw new ITMException(e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				BaseLogger.log("0", null, "DocTypeProcDAO.getProcessMethodParams()", new StringBuilder(" Exception in getProcessMethodParams Finally : ").append(e).toString());
			}
		}
		return procMethodObj;
	}
	
	/**
	 * Returns the ORDER_TYPE of the customer whose CUST_CODE equals entCode, trimmed through
	 * checkNull, using the first row only. It gives "" when no customer matches or on any error,
	 * which is logged rather than thrown.
	 */
	public String getDistChannel(String entCode, UserInfoBean userInfo)
	{
		String ordType = "";
		String sql = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try
		{

			ConnDriver connDriver = new ConnDriver();
			conn = connDriver.getConnectDB(userInfo);
			sql = "SELECT ORDER_TYPE FROM CUSTOMER WHERE CUST_CODE=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, entCode);
			rs = pstmt.executeQuery();
			if (rs.next()) 
			{
				ordType = checkNull(rs.getString("ORDER_TYPE"));
			}
			pstmt.close();
			rs.close();

		}
		catch (Exception e)
		{
			BaseLogger.log("0", null, null, "DocTypeProcDAO getDistChannel Exception :CATCH: ["+e.getMessage()+"]");
		} finally {
			try
			{
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				if(rs != null)
				{
					rs.close();
					rs = null;
				}
				if(conn != null)
				{
					conn.close();
					conn = null;
				}
			}
			catch(Exception e)
			{
				BaseLogger.log("0", null, null, "DocTypeProcDAO getDistChannel Exception :FINALLY: ["+e.getMessage()+"]");
			}
		}
		return ordType;
	}
}
