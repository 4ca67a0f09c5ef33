/*
 * Serves configured data models to clients. Each DATA_MODEL row names a source: a get_scope_data
 * system event, a popup help, or a SQL query run on the transaction or in-memory database. The
 * component runs that source with the caller's scope parameters and either writes the result under
 * a per-login SCOPE_DATA folder or returns it inline as JSON. The prepare methods choose which
 * models to run (one by name, or every model linked to the menu objects the user may open) and
 * hand each to storeDataModel (file) or getDataModel (inline), which share the same scope parsing
 * and source dispatch. Each writeDataToFile call records the download in DATA_MODEL_USER with a
 * scope key and a clean flag; getLogXml, getLogJSON and getUserDataModelLog report those rows with
 * a computed expiry date, while findDirtyDataModels marks matching rows dirty after a form save
 * and sends a push notification to the affected users.
 */
package ibase.webitm.ejb;

import ibase.system.config.AppConnectParm;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.notification.ejb.PublishPushNotificationEJB;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.ejb.Stateless;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless session EJB that prepares and serves data model details.
 */
@Stateless
public class E12DataModelComponent implements E12DataModelComponentRemote,E12DataModelComponentLocal {
/**
 * Stays null when CACHE_OPT is 0 or when the JNDI lookup in the static block fails, because that
 * failure is only logged and class loading still succeeds.
 */
static InfinispanLocal infinispanLocalObj = null;
static Hashtable jndiProperties = null;
static InitialContext ctx = null;
	
	static {
		try {
			// The cache lookup runs only when caching is switched on (CACHE_OPT not 0); any
			// exception, including a missing JNDI name, is logged and swallowed.
			if(CommonConstants.CACHE_OPT != 0) {
				jndiProperties = new Hashtable();
				jndiProperties.put("java.naming.factory.url.pkgs", "org.jboss.ejb.client.naming");
				ctx = new InitialContext(jndiProperties);

				infinispanLocalObj = (InfinispanLocal) ctx.lookup("ibase/InfinispanEJB/local");
				BaseLogger.log("1", null, null, "E12DataModelComponent infinispanLocalObj created.....");
			}
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "Exception in E12DataModelComponent static block:["+e.getMessage()+"]");
			e.printStackTrace();
		}
	}
	
    /**
    * This method will be called by the client to prepare the data model file for provided user and obj name.
    * @param String : userCode
    * @param String : profileId
    * @param String : applName
    * @param String : isMobile
    * @param UserInfoBean : object of userInfoBean
    * @param String : dataModelName
    * @param String : scopeParams
    * @return : String : functionality xml with data model file paths
    * @see ibase.utility.UserInfoBean
    */
    @Override
    public String prepareDataModeldetails(String userCode, String profileId, String applName, boolean isMobile,UserInfoBean userInfo, String dataModelName, String scopeParams) throws ITMException  {
    	// Delegates with a null response format, so the all-models path ends with the
    	// comma-separated model-name list rather than the JSON detail array.
    	return prepareDataModeldetails( userCode,  profileId,  applName,  isMobile, userInfo,  dataModelName, scopeParams, null);
    }
    
    public String prepareDataModeldetails(String userCode, String profileId, String applName, boolean isMobile,UserInfoBean userInfo, String dataModelName, String scopeParams, String reponseFormat) throws ITMException  {
    	// Defaults downloadDM to "A", which on the mobile path selects every model linked to each
    	// object rather than only the dirty ones.
    	return prepareDataModeldetails( userCode,  profileId,  applName,  isMobile, userInfo,  dataModelName, scopeParams, reponseFormat, "A");
    }
    
    /**
     * Returns one string in two shapes. With a model name it returns what getDataModel builds for
     * that model (a file URL or JSON, then "~#" and the download-log XML). Without one, it runs
     * every model reachable from the user's menu and returns each file URL followed by "~~SEP~~",
     * then "~#", then either the JSON array of per-model details (reponseFormat JSON) or each
     * model name followed by a comma. For models A and B written to p1 and p2, the result is
     * p1~~SEP~~p2~~SEP~~~#A,B,.
     */
    public String prepareDataModeldetails(String userCode, String profileId, String applName, boolean isMobile, UserInfoBean userInfo, String dataModelName, String scopeParams, String reponseFormat, String downloadDM) throws ITMException 
    {
    	E12GenericUtility e12genericUtility = new E12GenericUtility();
    	StringBuffer scopeDetails = new StringBuffer("");
	Connection conn = null;
	PreparedStatement pstmt = null;
	Statement stmt = null;
	ResultSet rs = null;
	Statement stmt1 = null;
	ResultSet rs1 = null;
	Statement stmt2 = null;
	ResultSet rs2 = null;
	
        try
        {
	    String transDB = userInfo.getTransDB();
	    BaseLogger.log("3", userInfo, null, "67 TransDB valueis ["+transDB+"] dataModelName ["+dataModelName+"] scopeParams["+scopeParams+"]isMobile [" + isMobile +"]");
	    ConnDriver connDriver = new ConnDriver();
	    // The connection is opened here and closed only in the finally block. Every helper below
	    // borrows it, and updateDataModelUser commits on it.
	    conn = connDriver.getConnectDB(transDB);
			
			// Single data model download request
	    dataModelName = checkNull(dataModelName);

	    // checkNull turns null, "null" or "undefined" into an empty string, so any of those values
	    // falls through to the download-all branch.
	    if(dataModelName.length() > 0 )
	    {
            	// objType is passed empty here; storeDataModel only logs it.
            	String returnFilePath = getDataModel(conn, dataModelName, userInfo, profileId, "",  scopeParams, reponseFormat);
            	scopeDetails.append(returnFilePath);
	    }
	    else 
	    {
	        //Download all data model
	        //First get the level of user
		String usrLevQry = "SELECT USR_LEV FROM USERS WHERE CODE = ?";
		// USR_LEV decides how the menu is read. A user with no row in USERS keeps level 0 and is
		// treated like any level-0 user.
		PreparedStatement levelStmt = conn.prepareStatement(usrLevQry);
		levelStmt.setString(1, userCode);
		// Aliasing the prepared statement to stmt lets the finally block close it if executeQuery
		// throws.
		stmt = levelStmt;
		rs = levelStmt.executeQuery();
		int level = 0;
		if(rs.next())
		level = rs.getInt("USR_LEV");

		// Closed and nulled straight away so the finally block does not close them a second time.
		if(stmt != null){stmt.close();stmt = null;}
		if(rs != null){rs.close();rs = null;}

		String menuQry="";
		// Level 1 or higher limits the menu to rows granted through USER_RIGHTS for the caller's
		// profile ids. Level 0 reads the whole ITM2MENU table except rows whose WIN_NAME is "-".
		if(level >= 1)
		{
		    // For mobile, the menu keeps entries with MOB_DEPLOY 'Y' or 'B'. Otherwise it drops
		    // 'Y' and keeps 'B', any other value, and nulls.
		    menuQry = "SELECT B.WIN_NAME,B.OBJ_TYPE  FROM USER_RIGHTS A, ITM2MENU B  WHERE A.PROFILE_ID IN "+ E12GenericUtility.getFormattedProfileId(profileId) +" AND A.APPLICATION=B.APPLICATION AND A.MENU_ROW=B.LEVEL_1 "
		              + " AND A.MENU_COL=B.LEVEL_2 AND A.MENU_SUBCOL=B.LEVEL_3 "
		              + " AND A.LEVEL_4=B.LEVEL_4 AND A.LEVEL_5=B.LEVEL_5 "
		              + (isMobile ? " AND ( B.MOB_DEPLOY = 'Y' OR B.MOB_DEPLOY = 'B' )" : "  AND ( B.MOB_DEPLOY != 'Y' OR B.MOB_DEPLOY is null ) ")
		              + " ORDER BY A.APPLICATION,A.MENU_ROW,A.MENU_COL,A.MENU_SUBCOL,A.LEVEL_4,A.LEVEL_5 ";
		}
		else
		{
		    menuQry = "SELECT APPLICATION APP,WIN_NAME,OBJ_TYPE  FROM ITM2MENU WHERE WIN_NAME NOT IN ('-') "
		              + (isMobile ? " AND ( MOB_DEPLOY = 'Y' OR MOB_DEPLOY = 'B' )" : "  AND ( MOB_DEPLOY != 'Y' OR MOB_DEPLOY is null ) ")
		              + "ORDER BY APPLICATION,LEVEL_1,LEVEL_2,LEVEL_3,LEVEL_4,LEVEL_5";
		}

		BaseLogger.log("3", userInfo, null, "Dm1 ---88 menuQry ["+menuQry+"]");
		stmt1 = conn.createStatement();
		rs1 = stmt1.executeQuery(menuQry);

		// Keyed by window name, so duplicate windows collapse into one entry holding the last
		// OBJ_TYPE read. HashMap iteration later visits the keys in no particular order, so output
		// does not follow menu order.
		HashMap<String, String> allowedObjMap = new HashMap<String, String>();

		while(rs1.next())
		{
		    String winName = checkNull(rs1.getString("WIN_NAME"));
		    String objType = checkNull(rs1.getString("OBJ_TYPE"));
		    String tempWinName = winName;
		    if(winName != null && !"".equalsIgnoreCase(winName))
		    {
		        // Any occurrence of "w_", not only a leading one, cuts the first two characters,
		        // so "w_sales" becomes "sales".
		        if(winName.indexOf("w_") != -1)
		        {
		            tempWinName = winName.substring(2);
		        }
		        
		        // The replacement works on the raw winName and so replaces the stripped value:
		        // "w_a&amp;b" ends up as "w_a&b", while "a&amp;b" becomes "a&b".
		        if(winName.indexOf("&amp;") != -1)
		        {
		            tempWinName = winName.replaceAll("&amp;", "&");
		        }

		    }
		    else
		    {
		        tempWinName = "";
		    }
		    // A blank window name is stored under the empty key, which then queries DATA_MODEL_USE
		    // for an empty OBJ_NAME.
		    allowedObjMap.put(tempWinName, objType);
		}
		    
		BaseLogger.log("3", userInfo, null, "E12DataModelComponent allowed map is ["+ allowedObjMap +"]");
		if(stmt1 != null)
		{
		    stmt1.close();
		    stmt1 = null;
		}

		if(rs1 != null)
		{
		    rs1.close();
		    rs1 = null;
		}

		StringBuffer dataModelList = new StringBuffer("");
		// Fetch the Data Model Details
		JSONArray fileDetailJsonArr = new JSONArray();
		// Each allowed object key is run against DATA_MODEL_USE, and its OBJ_TYPE value travels
		// into storeDataModel as objType.
		for(Map.Entry<String, String>  m : allowedObjMap.entrySet())
		{
		    String key = m.getKey();
		    String value = m.getValue();
		    String sqlQuery = "";
		    
		    // Today's date is formatted in the application format and converted to the DB
		    // date-time form, because Timestamp.valueOf accepts only the JDBC escape form
		    // yyyy-mm-dd hh:mm:ss. The value is bound only in the dirty-models query.
		    SimpleDateFormat sdf = new SimpleDateFormat(e12genericUtility.getApplDateFormat());
			String currentDateStr = sdf.format(new Date());
			currentDateStr = e12genericUtility.getValidDateTimeString(currentDateStr, e12genericUtility.getApplDateFormat(), e12genericUtility.getDBDateFormat());
			BaseLogger.log("3", userInfo, null, "16052022 currDate [" + currentDateStr +"]");
		    // Desktop callers get only web-source models (DATA_SOURCE 'W'), and downloadDM is
		    // ignored for them. Mobile callers use downloadDM to choose between all models and
		    // dirty ones.
		    if(!isMobile)
		    {
		        sqlQuery = " SELECT D.DATA_MODEL, D.DESCR, D.DATA_SOURCE, D.SOURCE_DET, D.SOURCE_INPUT, D.SCOPE_NAME, D.COLUMN_ORDER, U.OBJ_NAME, U.FORM_NAME, U.FIELD_NAME," 
		        + " U.IS_CRITICAL, U.POPHELP," 
		        + " D.FORMAT " 
		        + " FROM DATA_MODEL D, DATA_MODEL_USE U  WHERE D.DATA_MODEL = U.DATA_MODEL AND DATA_SOURCE='W' AND U.OBJ_NAME = ?";
		        
		        pstmt = conn.prepareStatement(sqlQuery);
		        pstmt.setString(1, key);
		        
		    }
		    else if(downloadDM.equalsIgnoreCase("A") || downloadDM.equalsIgnoreCase(""))
		    {
		    		// downloadDM is compared directly here, so it must not be null on the mobile
		    		// path. "A" or an empty value selects every model linked to the object.
		    		sqlQuery = " SELECT D.DATA_MODEL, D.DESCR, D.DATA_SOURCE, D.SOURCE_DET, D.SOURCE_INPUT, D.SCOPE_NAME, D.COLUMN_ORDER, U.OBJ_NAME, U.FORM_NAME, U.FIELD_NAME," 
		        + " U.IS_CRITICAL, U.POPHELP," 
		        + " D.FORMAT " 
		        + " FROM DATA_MODEL D, DATA_MODEL_USE U  WHERE D.DATA_MODEL = U.DATA_MODEL AND U.OBJ_NAME = ?";
		        
		        pstmt = conn.prepareStatement(sqlQuery);
		        pstmt.setString(1, key);
		    }
		    else
		    {
		        // Any other downloadDM lists only models this user holds with IS_DIRTY 'T' whose
		        // IS_DIRTY_ON plus VALID_DAYS (null counted as 0) equals the current timestamp
		        // bound as the third parameter.
		        sqlQuery = " SELECT D.DATA_MODEL, D.DESCR, D.DATA_SOURCE, D.SOURCE_DET, D.SOURCE_INPUT, D.SCOPE_NAME, D.COLUMN_ORDER, U.OBJ_NAME, U.FORM_NAME, U.FIELD_NAME," 
		        + " U.IS_CRITICAL,U.POPHELP,  D.FORMAT"
		        + " FROM DATA_MODEL D , DATA_MODEL_USE U ,DATA_MODEL_USER R where D.DATA_MODEL = U.DATA_MODEL AND U.OBJ_NAME = ? AND R.USER_CODE= ? AND U.DATA_MODEL = R.DATA_MODEL AND R.IS_DIRTY = 'T' AND R.IS_DIRTY_ON+COALESCE(D.VALID_DAYS,0)=?";
		        pstmt = conn.prepareStatement(sqlQuery);
		        pstmt.setString(1, key);
		        pstmt.setString(2, userCode);
		        pstmt.setTimestamp(3, Timestamp.valueOf(currentDateStr));
		    }
		    
		    BaseLogger.log("3", userInfo, null, "sqlQuery to be executed ["  + sqlQuery +"]");
		    if(pstmt != null)
		    {
		        rs2 = pstmt.executeQuery();
		        while(rs2.next())
		        {
		            String dataModel = checkNull(rs2.getString("DATA_MODEL"));
		            String description = checkNull(rs2.getString("DESCR"));
		            String dataSource = checkNull(rs2.getString("DATA_SOURCE"));
		            String sourceDetail = checkNull(rs2.getString("SOURCE_DET"));
		            String sourceInput = checkNull(rs2.getString("SOURCE_INPUT"));
		            String dmObjName = checkNull(rs2.getString("OBJ_NAME"));
		            String formName = checkNull(rs2.getString("FORM_NAME"));
		            String fieldName = checkNull(rs2.getString("FIELD_NAME"));
		            String isCritical = checkNull(rs2.getString("IS_CRITICAL"));
		            String popHelp = checkNull(rs2.getString("POPHELP"));
		            String format = checkNull(rs2.getString("FORMAT"));
					String businessArgs = "";
					String scopeName  = checkNull(rs2.getString("SCOPE_NAME"));
		            
					String columnOrder =  checkNull(rs2.getString("COLUMN_ORDER"));
		            BaseLogger.log("3", userInfo, null, "dataSource ["+dataSource+"] dataModel ["+dataModel+"] popHelp ["+popHelp+"] format ["+format+"]");
		            
		            String filePath = "";
		            // Each row is run with scopeParams passed as empty, so the file name can take
		            // a scope only from the XTRA_PARAMS values. The returned object is added to
		            // the array even when it is empty.
		            JSONObject fileDetailJson = storeDataModel(dmObjName, fieldName, formName, isCritical, popHelp, dataSource, sourceDetail, sourceInput, businessArgs, userInfo, profileId, value, conn, format, dataModel, scopeName, "",columnOrder,description, reponseFormat);
		            fileDetailJsonArr.put(fileDetailJson);
		            // storeDataModel leaves file_path out when nothing was written, for example a
		            // business model with no matching SYSTEM_EVENTS context; such a model then
		            // adds only its name to the list.
		            if(fileDetailJson != null && fileDetailJson.has("file_path"))
		            {
		                filePath = checkNull(fileDetailJson.getString("file_path"));
		            }
		            filePath = checkNull(filePath);
		            
		            // The model name is recorded whether or not a file was produced.
		            dataModelList.append(dataModel);
		            dataModelList.append(",");
		            
		            BaseLogger.log("3",userInfo,null,"225 FilePath added is -- filePath ["+filePath +"]");
		            if(!"".equalsIgnoreCase(filePath) && filePath.length() > 0)
		            {
		                // Each "~"-joined piece of a path becomes its own entry, and each is
		                // followed by "~~SEP~~".
		                if(filePath.contains("~"))
		                {
		                    String[] pathArr = filePath.split("~");
		                    for(String path : pathArr)
		                    {
		                        scopeDetails.append(path);
		                        scopeDetails.append("~~SEP~~");
		                    }
		                }
		                else
		                {
		                    scopeDetails.append(filePath);
		                    scopeDetails.append("~~SEP~~");
		                }
		            }
		        }
		    }
		    
		    // Closed inside the loop because a new statement is prepared for every object. Nulling
		    // them keeps the finally block from closing them twice.
		    if(pstmt != null)
		    {
		        pstmt.close();
		        pstmt = null;
		    }
		    
		    if(rs2 != null)
		    {
		        rs2.close();
		        rs2 = null;
		    }
		}
		
		// "~#" always separates the path list from the trailer, even when no file was written. An
		// empty run returns "~#" for the name list, or "~#[]" for JSON.
		scopeDetails.append("~#");
		if("JSON".equalsIgnoreCase(reponseFormat)) {
			scopeDetails.append(fileDetailJsonArr.toString());
		} else {
			scopeDetails.append(dataModelList.toString());
		}
	    }

            BaseLogger.log("2", userInfo, null, "Current Data model scopeDetails ["+scopeDetails.toString()  +"]");
        }
        catch(SQLException se)
        {
            se.printStackTrace();
            // SQL errors and any other exception are both wrapped in ITMException. The finally
            // block still releases every statement and the connection.
            throw new ITMException(se);
        }
        catch(Exception e)
        {
            throw new ITMException(e);
        }
        finally
        {
            try
            {
                // Only resources still open are closed; those already closed in the body were set
                // to null.
                if(stmt != null){stmt.close();stmt=null;}
                if(pstmt != null){pstmt.close();pstmt=null;}
                if(rs != null){rs.close();rs=null;}

                if(stmt1 != null){stmt1.close();stmt1=null;}
                if(rs1 != null){rs1.close();rs1=null;}

                if(stmt2 != null){stmt2.close();stmt2=null;}
                if(rs2 != null){rs2.close();rs2=null;}
            }
            catch(Exception e2)
            {
                e2.printStackTrace();
                // A failure while closing is rethrown, replacing any exception already leaving the
                // try block, and the connection close below is then skipped.
                throw new ITMException(e2);
            }
            if(conn != null)
            {
                try
                {
                    conn.close();
                    conn = null;
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                    throw new ITMException(e);
                }
            }
        }
        return scopeDetails.toString();
    }
    /**
     * @param String : userCode
     * @param String : profileId
     * @param String : applName
     * @param string : isMobile
     * @param UserInfoBean : object of userInfoBean
     * @param String : dataModelName
     * @param String : scopeParams
     * @param String : reponseFormat
     * @param String : downloadDM
     * @return String : data model details in JSON
     * @see ibase.utility.UserInfoBean
     */
    public String prepareDataModelDetailsJSON(String userCode, String profileId, String applName, boolean isMobile,UserInfoBean userInfo, String dataModelName, String scopeParams, String reponseFormat, String downloadDM) throws ITMException 
    {
    	BaseLogger.log("3", userInfo, null, "prepareDataModeldetails userCode==>"+userCode);
    	BaseLogger.log("3", userInfo, null, "prepareDataModeldetails profileId==>"+profileId);
    	BaseLogger.log("3", userInfo, null, "prepareDataModeldetails applName==>"+applName);
    	BaseLogger.log("3", userInfo, null, "prepareDataModeldetails isMobile==>"+isMobile);
    	BaseLogger.log("3", userInfo, null, "prepareDataModeldetails dataModelName==>"+dataModelName);
    	BaseLogger.log("3", userInfo, null, "prepareDataModeldetails scopeParams==>"+scopeParams);
    	BaseLogger.log("3", userInfo, null, "prepareDataModeldetails reponseFormat==>"+reponseFormat);
    	BaseLogger.log("3", userInfo, null, "prepareDataModeldetails downloadDM==>"+downloadDM);
    	BaseLogger.log("3", userInfo, null, "prepareDataModeldetails userInfo==>"+userInfo);
        // Only a named data model produces output. With an empty name the method returns an empty
        // string; otherwise it returns the JSON text from getDataModelJSON.
        StringBuilder scopeDetails = new StringBuilder();
        
        try
        {
        	// try-with-resources closes the connection before the outer catches wrap any exception
        	// in ITMException.
        	try(Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB());) {
        		String transDB = userInfo.getTransDB();
        		BaseLogger.log("3", userInfo, null, "67 TransDB valueis ["+transDB+"] dataModelName ["+dataModelName+"] scopeParams[" + scopeParams + "]");
        		
	            dataModelName = checkNull(dataModelName);
	            if(dataModelName.length() > 0 )
	            {
	                // objType is passed empty, and the data is built in memory, so nothing is
	                // written to disk.
	                String dataModelValue = getDataModelJSON(conn, dataModelName, userInfo, profileId, "",  scopeParams, reponseFormat);
	                BaseLogger.log("2", userInfo, null, "Current Data model value ["+dataModelValue  +"]");
	                scopeDetails.append(dataModelValue);
	                BaseLogger.log("2", userInfo, null, "Current Data model scopeDetails ["+scopeDetails.toString()  +"]");
	            }

	            BaseLogger.log("2", userInfo, null, "Current Data model scopeDetails try with resources ["+scopeDetails.toString()  +"]");
        	}
        }
        catch(SQLException se)
        {
            se.printStackTrace();
            throw new ITMException(se);
        }
        catch(Exception e)
        {
            throw new ITMException(e);
        }
        
        BaseLogger.log("3",userInfo,null,"RIADataSyncServlet send response : xmlData="+scopeDetails.toString());
        return scopeDetails.toString();
    }
    
    
    /**
     * Runs the named model once for each of its DATA_MODEL_USE rows and returns the JSON of the
     * last row handled, because each iteration replaces detailJson; with no rows it returns {}.
     * When a DATA_MODEL_USER row exists for the caller's login, its download-log fields are merged
     * into that object.
     */
    private String getDataModelJSON(Connection conn, String dataModelName, UserInfoBean userInfo, String profileId, String objType,  String scopeParams, String reponseFormat) throws ITMException {
    	BaseLogger.log("3", userInfo, null, "getDataModelJSON new COde " );
    	Statement st = null;
		Statement stmt2 = null;
		ResultSet rs2 = null;
		ResultSet rst = null;
		
		JSONObject  detailJson = new JSONObject();
		
		try
		{
			String  sqlQuery = "SELECT D.DATA_MODEL, D.DESCR, D.DATA_SOURCE, D.SCOPE_NAME, U.OBJ_NAME, D.SOURCE_DET, D.SOURCE_INPUT," 
					+ " D.FORMAT, D.COLUMN_ORDER, U.FORM_NAME, U.FIELD_NAME, U.IS_CRITICAL, U.POPHELP" 
					+ " FROM DATA_MODEL D, DATA_MODEL_USE U" 
					+ " WHERE D.DATA_MODEL = U.DATA_MODEL AND D.DATA_MODEL = ?";
			
			PreparedStatement dataModelStmt = conn.prepareStatement(sqlQuery);
			dataModelStmt.setString(1, dataModelName);
			stmt2 = dataModelStmt;
			rs2 = dataModelStmt.executeQuery();
			
			// DATA_MODEL_USE can link one model to several objects, so this loop may run the same
			// model several times.
			while(rs2.next())
			{
				String dataModel = checkNull(rs2.getString("DATA_MODEL"));
				String descriptiopn = checkNull(rs2.getString("DESCR"));
				String dataSource = checkNull(rs2.getString("DATA_SOURCE"));
				String sourceDetail = checkNull(rs2.getString("SOURCE_DET"));
				String sourceInput = checkNull(rs2.getString("SOURCE_INPUT"));
				String dmObjName = checkNull(rs2.getString("OBJ_NAME"));
				String formName = checkNull(rs2.getString("FORM_NAME"));
				String fieldName = checkNull(rs2.getString("FIELD_NAME"));
				String isCritical = checkNull(rs2.getString("IS_CRITICAL"));
				String popHelp = checkNull(rs2.getString("POPHELP"));
				String format = checkNull(rs2.getString("FORMAT"));
				String businessArgs = "";
				String scopeName  = checkNull(rs2.getString("SCOPE_NAME"));
				String columnOrder =  checkNull(rs2.getString("COLUMN_ORDER"));
				
				BaseLogger.log("3", userInfo, null, "315 dataSource ["+dataSource+"] dataModel ["+dataModel+"] popHelp ["+popHelp+"] format ["+format+"]");
				
				detailJson = getDataModel(dmObjName, fieldName, formName, isCritical, popHelp, dataSource, sourceDetail, sourceInput, businessArgs, userInfo, profileId,  objType, conn, format, dataModel, scopeName, scopeParams, columnOrder,descriptiopn, reponseFormat);
				BaseLogger.log("3", userInfo, null, "Got detail JSON data= " + detailJson);
				
		         // The log is looked up by the requested model name and the caller's login, not by
		         // scope key, so every row receives the same log entry.
		         JSONObject  logJSON = getLogJSON(userInfo.getLoginCode(), conn, dataModelName);
		         
		         BaseLogger.log("3", userInfo, null, "logJSON  -- logJSON [" +  logJSON+  "]");
		         
		         if(logJSON.length() >0) 
		         {
		        	 
		        	// getString needs each key to be present; getLogJSON fills all seven whenever
		        	// it finds a row.
		        	detailJson.put("expirary_date",  checkNull(logJSON.getString("expirary_date")));
					detailJson.put("data_model_name",  checkNull(logJSON.getString("data_model_name")));
					detailJson.put("scope_value",  checkNull(logJSON.getString("scope_value")));
					detailJson.put("format",  checkNull(logJSON.getString("format")));
					detailJson.put("valid_days",  checkNull(logJSON.getString("valid_days")));
					detailJson.put("download_date",  checkNull(logJSON.getString("download_date")));
					detailJson.put("is_critical",  checkNull(logJSON.getString("is_critical")));
		         }
				
		         BaseLogger.log("3", userInfo, null, "logJSON  -- with value [" +   logJSON+  "]");
		         BaseLogger.log("3", userInfo, null, "detailJson  -- with value [" +   detailJson+  "]");
			}
		}
		catch(SQLException se)
		{
			se.printStackTrace();
			throw new ITMException(se);
		}
		catch(Exception e)
		{
			throw new ITMException(e);
		}
		finally
		{
			// Close errors here are only printed, so they never replace the result or an exception
			// already thrown.
			try 
			{
				if(rs2 != null)
				{
					rs2.close();
				}
				
				if(stmt2 != null)
				{
					stmt2.close();
				}
				if(rst != null)
				{
					rst.close();
				}
				if(st != null){
					st.close();
				}
			}
			catch(Exception e2) {
				e2.printStackTrace();
			}
		}
		return detailJson.toString();
    }
    
    
    /**
     * Builds one model's data in memory instead of writing a file. It derives the scope exactly as
     * storeDataModel does, then dispatches on DATA_SOURCE: 'B' runs the get_scope_data system
     * event, while 'S' and 'M' run a popup help or the model's SQL. It returns data_model, descr,
     * data_model_value and status "success" when data came back, an empty object when none did,
     * and an object with status "error" when an exception was caught.
     */
    private JSONObject getDataModel(String objName, String fieldName, String formLevel, String isCritical, String popHelp, String dataSource, String dataSourceDetails, String sourceInput, String businessArgs, UserInfoBean userInfo, String profileId, String objType, Connection conn, String format, String dataModelName, String scopeName, String scopeParams, String columnOrder, String description, String reponseDataFormat) throws ITMException {
		String fileNameToStore = "";
		String scopeValue = "";
		String loginCode = "";
		String paramXml = "";
		String scopeParamKey = "";
		ArrayList<String> scopeNamesList = null;
		JSONObject dataModelData = new JSONObject();
	    JSONObject dataModelValue = new JSONObject();
	   
		 try
		 { 
		     String transDB = userInfo.getTransDB();
		     
		     fileNameToStore = dataModelName;
		     
		     BaseLogger.log("3",userInfo,null,"373 Received data model details are objName ["+objName+"] fieldName ["+fieldName+"] formLevel ["+formLevel+"] isCritical ["+isCritical+"] businessArgs ["+businessArgs+"] profileId ["+profileId+"] objType ["+objType+"]");
		     
		     BaseLogger.log("3",userInfo,null,"Received data model details are popHelp ["+popHelp+"] dataSource ["+dataSource+"] sourcedetails ["+dataSourceDetails+"] sourceINput ["+sourceInput+"] userInfo ["+userInfo.toString()+"] scopeName ["+scopeName+"]");
		     BaseLogger.log("3",userInfo,null,"received ScopeParams are ["+scopeParams+"]");
		     // XTRA_PARAMS are rebuilt from the bean's string form. If that fails they come back
		     // empty or partial, and loginCode and the scope lookups may then be empty.
		     String xtraParams = getXtraParams(userInfo.toString());
		     E12GenericUtility genericUtility = new E12GenericUtility();
				 loginCode = checkNull(genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode"));
				 BaseLogger.log("3",userInfo,null,"1111111111 scopeName ["+scopeName+"]");
			    // Both callers pass checkNull values, so scopeName is never null here. An empty
			    // name splits into a one-element list holding "".
			    if(scopeName != null)
			    {
			    	String[] scopeNames = scopeName.split("&");
					scopeNamesList = new ArrayList<String>(Arrays.asList(scopeNames));
			    }
			    BaseLogger.log("3",userInfo,null,"scopeNamesList ["+scopeNamesList+"]");
			    HashMap<String, String> scopeParamsMap = new HashMap<String, String>();

			    // Parses scopeParams such as "site=S1&cust=C2". Each pair becomes a CDATA element
			    // in paramXml and an entry in scopeParamsMap, and pairs whose name appears in
			    // scopeName join scopeParamKey; with scopeName "site" the key is "site=S1". "x="
			    // gives name x with an empty value, while a part with two "=" signs leaves both
			    // name and value empty.
			    if(scopeParams != null && scopeParams.contains("="))
			    {
				String[] scopeParameters = scopeParams.split("&");
				if(scopeParameters != null && scopeParameters.length > 0)
				{
				    for(int i=0; i< scopeParameters.length; i++)
				    {
					String param = scopeParameters[i];
					
					BaseLogger.log("3",userInfo,null,"Current param is [" + param +"]");
					if(param.contains("="))
					{
					    String[] paramArr = param.split("=");
					    
					    String paramName = "";
					    String paramValue = "";
					    
					    if(paramArr.length == 1)
					    {
						paramName = paramArr[0];
					    }
					    else if(paramArr.length == 2)
					    {
						paramName = paramArr[0];
						paramValue = paramArr[1];
					    }
					    
					    BaseLogger.log("3",userInfo,null,"Current paramName ["+paramName+"] paramValue ["+paramValue+"]");
					    // The parameter name is used as the element name unchanged; only the value
					    // sits inside CDATA.
					    paramXml += "<"+ paramName + ">" + "<![CDATA[" + paramValue + "]]>"+ "</"+ paramName +">";
					    
					    scopeParamsMap.put(paramName, paramValue);
					    if(scopeNamesList != null && scopeNamesList.contains(paramName))
					    {
						scopeParamKey += paramName + "=" + paramValue + "&";
					    }
					}
				    }
				    
				    // Drops the trailing "&", so "site=S1&cust=C2&" becomes "site=S1&cust=C2".
				    if(scopeParamKey.length() > 0)
				    	scopeParamKey = scopeParamKey.substring(0, scopeParamKey.lastIndexOf("&"));
				}
			    }
			    BaseLogger.log("3",
						userInfo,null,"Alex 33333333334 paramXml ["+paramXml+"] scopeParamKey ["+scopeParamKey+"] ");
			    
			    // With several scope names, each lookup overwrites scopeValue, so only the last
			    // name's XTRA_PARAMS value is kept, even when it is empty.
			    if( scopeName != null && scopeName.length()>0 && scopeName.contains("&"))
			    {
			    	String[] scopeNamesArr = scopeName.split("&");
			    	if(scopeNamesArr != null && scopeNamesArr.length > 0) {
			    		for(int i=0 ;i<scopeNamesArr.length;i++) {
			    			String name = checkNull(scopeNamesArr[i]);
			    			scopeValue = checkNull(genericUtility.getValueFromXTRA_PARAMS(xtraParams, name));
			    		}
			    	}
			    }
			    else if(scopeName.length() >0)
			    {
			    	scopeValue = checkNull(genericUtility.getValueFromXTRA_PARAMS(xtraParams, scopeName));
			    	
			    }
			    	BaseLogger.log("3",userInfo,null,"Jordan scopeValue ["+scopeValue+"]");
					// A scope value from XTRA_PARAMS takes precedence; otherwise the matching
					// scope parameters name the data. For model CUST, scope value S1 gives
					// CUST_S1, and key "site=S1" gives CUST_site=S1 with scopeValue set to that
					// key.
					if(scopeValue.length() > 0)
					{
					    fileNameToStore = dataModelName + "_" + scopeValue;
					}
					else if(scopeParamKey != null && scopeParamKey.length() > 0)
						{
							fileNameToStore = dataModelName + "_" + scopeParamKey;
							scopeValue = scopeParamKey;
					    
						}
					
				BaseLogger.log("3",userInfo,null,"559 fianl fileNameToStore ["+fileNameToStore+"] scopeValue ["+scopeValue+"]");
			    // PROCESSING THE DATA MODEL DETAILS
			    if("B".equalsIgnoreCase(dataSource))
			    {
					// business component
					String outputFormat = format;
					String formNo = "";
					
					if(!"".equalsIgnoreCase(formLevel))
					{
				    	if(formLevel.trim().length() > 1)
				    	{
				    		formNo = formLevel;
				    	}
				    	else
				    	{
				    		formNo = formLevel;
				    	}
					}
					
					// For business sources, SOURCE_DET is used as the service code both for the
					// SYSTEM_EVENTS lookup and for the event call.
					String serviceCode = dataSourceDetails;
					
					// The event input is a Root document whose Detail1 carries the login code,
					// object, form, field, output format, scope name, SOURCE_INPUT and then the
					// scope-parameter elements. The bean's string form is appended after Detail1.
					StringBuffer valueXmlString = new StringBuffer( "<?xml version=\"1.0\"?>\r\n<Root>\r\n<Header></Header>\r\n<Errors></Errors>\r\n");
					valueXmlString.append("<Detail1 objContext='1' domID='1'>\r\n");
					valueXmlString.append("<sales_pers><![CDATA[" + loginCode + "]]></sales_pers>\r\n");
					valueXmlString.append("<obj_name><![CDATA[" + objName + "]]></obj_name>\r\n");
					valueXmlString.append("<form_no><![CDATA[" + formNo + "]]></form_no>\r\n");
					valueXmlString.append("<field_name><![CDATA[" + fieldName + "]]></field_name>\r\n");
					valueXmlString.append("<output_format><![CDATA[" + outputFormat + "]]></output_format>\r\n");
					valueXmlString.append("<scope_object><![CDATA[" + scopeName + "]]></scope_object>\r\n");
					valueXmlString.append("<scope_input><![CDATA[" + sourceInput + "]]></scope_input>\r\n");
					
					valueXmlString.append(paramXml);
					
					valueXmlString.append("</Detail1>\r\n");
					valueXmlString.append(userInfo.toString());
					valueXmlString.append("</Root>\r\n");
					
					DBAccessEJB dbAccess = new DBAccessEJB();
					// The event context is read from SYSTEM_EVENTS for this object, the
					// get_scope_data event code and the service code. With no context nothing
					// runs, and the model yields no data.
					String eventContext = dbAccess.getDBColumnValue("SYSTEM_EVENTS", "EVENT_CONTEXT", " OBJ_NAME = '"+objName+"' AND EVENT_CODE = 'get_scope_data' AND SERVICE_CODE = '"+serviceCode+"'", transDB);
					eventContext = E12GenericUtility.checkNull(eventContext);
					
					if(eventContext.trim().length() > 0)
					{
					    EventManagerEJB eventManager = new EventManagerEJB();
					    String dataString = "";
					    
					    BaseLogger.log("3", userInfo, null, "value xml String to EJB valueXmlString [" + valueXmlString.toString() +"]");
					    
						// Executing the event
						if (eventManager.isEventFound(objName, "get_scope_data", serviceCode, userInfo))
						{
							// isEventFound is checked first. When it fails, dataString stays
							// empty, and the parse below leaves dataModelValue empty.
							dataString = eventManager.executeSystemEventByServiceCode(objName, "get_scope_data", eventContext, serviceCode, valueXmlString.toString(), valueXmlString.toString(), xtraParams, "1", userInfo);
							BaseLogger.log("3", userInfo, null, "Data String to store=="+ dataString);
						}
					    
						dataString = checkNull(dataString);
					    	
					    BaseLogger.log("3",userInfo,null,"E12DataModelComp: popuplateScopeDetails: for "+ objName + "dataString[" + dataString.length()+"]");
					    String fileName = "";
				    	
				    	fileName = fileNameToStore + "." + format;
				    	
						eventManager = null;
						BaseLogger.log("3", userInfo, null, "returnLocation data value=" +  dataString);
						
						try {
							
							// An object result is used as is, and an array is wrapped under
							// "values". Text that is neither leaves dataModelValue empty, and the
							// model then returns {}.
							dataModelValue = new JSONObject(dataString);
							BaseLogger.log("3", userInfo, null, "datString is JSON Object ");
						}catch(JSONException je) {
							
							BaseLogger.log("3", userInfo, null, "datString is JSON Array ");
							try {
								JSONArray array = new JSONArray(dataString);
								dataModelValue.put("values", array);
							}catch(JSONException je1) {}
						}
						BaseLogger.log("3", userInfo, null, "returnLocation Data model value=" +  dataModelValue.toString());
					}
					dbAccess = null;
			    }
			    else
			    {
			    	// System and in-memory component 
					if(("S".equalsIgnoreCase(dataSource)) || ("M".equalsIgnoreCase(dataSource)))
					{
					    // Popup help applies only when both FIELD_NAME and POPHELP are set.
					    // SOURCE_DET goes in as the query argument and SOURCE_INPUT lists the
					    // user-info names whose values are passed.
					    if((fieldName != null && fieldName.length() > 0) && (popHelp != null && popHelp.length() > 0 ))
					    {
							// A popuphelp defined
							String popHelpString = "";
							
							// Formats other than xml and json leave popHelpString empty. The
							// conversion below cannot parse that, so the general catch builds an
							// error object.
							if("xml".equalsIgnoreCase(format))
							{
							    popHelpString =  getPophelpDataString("", dataSourceDetails, sourceInput, userInfo, popHelp, fieldName );
							}
							else if("json".equalsIgnoreCase(format))
							{
							    popHelpString =  getJsonPophelpDataString("", dataSourceDetails, sourceInput, userInfo, popHelp, fieldName, conn );
							}
							popHelpString = checkNull(popHelpString);
							
							String fileName = "";
							if(!"".equalsIgnoreCase(fieldName))
							{
							    fileName = objName + fieldName + "." + format;
							}
							else if(!"".equalsIgnoreCase(formLevel))
							{
							    
							}
							fileName = fileNameToStore + "." + format;
							
							// a JSON list of rows goes under "values", as in the business component branch; XML data is turned into JSON
							dataModelValue = popHelpString.trim().startsWith("[") ? new JSONObject().put("values", new JSONArray(popHelpString)) : "xml".equalsIgnoreCase(format) ? XML.toJSONObject(popHelpString, true) : new JSONObject(popHelpString);
					    }
					    else if("".equalsIgnoreCase(fieldName) && "".equalsIgnoreCase(formLevel))
					    {
							// No Field name no pophelp name defined
							String returnData = "";
							// Without a field or form, the model is a plain query: SOURCE_DET is
							// the SQL, SOURCE_INPUT lists its parameter names, and scopeParamsMap
							// supplies their values.
							BaseLogger.log("3",userInfo,null,"inside null fieldname s datasouce scopeParamsMap >> "+scopeParamsMap);
							if("xml".equalsIgnoreCase(format))
							{
							    returnData = createDataXML(objName, userInfo.toString(), dataSourceDetails, sourceInput,scopeParamsMap,columnOrder, dataSource);
							}
							else if("json".equalsIgnoreCase(format))
							{
							    returnData = createDataJSON(objName, userInfo.toString(), dataSourceDetails, sourceInput,scopeParamsMap,columnOrder, dataSource);
							}
							String fileName = fileNameToStore + "." + format;
							
							// Same conversion as the popup branch. XML.toJSONObject with true
							// keeps every value as a string, and a non-XML result that is not an
							// array must be a JSON object, or the general catch reports an error.
							dataModelValue = returnData.trim().startsWith("[") ? new JSONObject().put("values", new JSONArray(returnData)) : "xml".equalsIgnoreCase(format) ? XML.toJSONObject(returnData, true) : new JSONObject(returnData);
					    }
					}
				}

				// Success keys are set only when data came back; an empty result leaves the object
				// empty, which callers see as {}.
				if(dataModelValue.length() > 0)
				{
					BaseLogger.log("3", userInfo, null, "dataModelValue is not null=" +  dataModelValue.toString());
					dataModelData.put("data_model", dataModelName);
					dataModelData.put("descr", description);
					dataModelData.put("data_model_value", dataModelValue);
					dataModelData.put("status", "success");
				}
			}
			catch(SQLException se)
			{
			    se.printStackTrace();
			    // getResponseMessage returns JSON or XML only for those two formats. Any other
			    // format yields "", and the message extraction below then fails quietly, leaving
			    // status "error" with no "error" key.
			    String returnData = getResponseMessage(se.getMessage(), "Failure", format);
			    String fileName =  fileNameToStore + "." + format;
				boolean isWriteFile = true;
				if("JSON".equalsIgnoreCase(reponseDataFormat)) {
					isWriteFile=false;
				}
				try {
					
					dataModelData.put("data_model", dataModelName);
					dataModelData.put("descr", description);
					dataModelData.put("status", "error");
					E12GenericUtility e12Gen = new E12GenericUtility();
					String error= "";
					if("JSON".equalsIgnoreCase(format)) {
						error = new JSONObject(returnData).getString("message");
					}else {
						Document dom = e12Gen.parseString(returnData);
						error = e12Gen.getColumnValue("message", dom);
					}
					// The extracted message is parsed again as XML and its description element
					// taken. If that parse fails, the catch below leaves the object without an
					// "error" key.
					Document dom = e12Gen.parseString(error);
					String value = e12Gen.getColumnValue("description", dom);
					value = value.replace("exception", "error");
					value = value.replace("Exception", "error");
					// Only the text between the first and last double quote is kept, so Query "bad
					// table" failed gives bad table. A single double-quote makes substring throw,
					// and the catch below swallows it.
					if(value.contains("\""))
					{
						value = value.substring(value.indexOf("\"") + 1, value.lastIndexOf("\""));
					}
					BaseLogger.log("2", userInfo, null, "Current Data model file value ["+value+"] ");
					dataModelData.put("error", value);
				} catch (JSONException e1) {
					e1.printStackTrace();
				} 
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			catch(Exception e)
			{
			    e.printStackTrace();
			    
			    String returnData = getResponseMessage(e.getMessage(), "Failure", format);
			    String fileName =  fileNameToStore + "." + format;
			    
				boolean isWriteFile = true;
				if("JSON".equalsIgnoreCase(reponseDataFormat)) {
					isWriteFile=false;
				}
				
				try {
					
					dataModelData.put("data_model", dataModelName);
					dataModelData.put("descr", description);
					dataModelData.put("status", "error");
					E12GenericUtility e12Gen = new E12GenericUtility();
					String error= "";
					if("JSON".equalsIgnoreCase(format)) {
						error = new JSONObject(returnData).getString("message");
					}else {
						Document dom = e12Gen.parseString(returnData);
						error = e12Gen.getColumnValue("message", dom);
					}
					Document dom = e12Gen.parseString(error);
					String value = e12Gen.getColumnValue("description", dom);
					value = value.replace("exception", "error");
					value = value.replace("Exception", "error");
					if(value.contains("\""))
					{
						value = value.substring(value.indexOf("\"") + 1, value.lastIndexOf("\""));
					}
					BaseLogger.log("2", userInfo, null, "Current Data model file value ["+value+"]");
					dataModelData.put("error", value);
				} catch (JSONException e1) {
					e1.printStackTrace();
				} 
				catch(Exception e1) {
					e1.printStackTrace();
				}
			}
			BaseLogger.log("2", userInfo, null, "Current Data model file dataModelData ["+ dataModelData  +"] ");
			return dataModelData ;
    }
    
    /**
     * Returns the caller's download record for one model as a flat JSON object: data_model_name,
     * download_date, scope_value, format in lower case, valid_days, expirary_date and is_critical.
     * Each joined row overwrites the same object, so the last row wins; with no row the object is
     * empty.
     */
    public JSONObject getLogJSON(String loginCode, Connection conn, String dataModel) throws ITMException {
    	ResultSet rs = null;
		PreparedStatement pstmt = null;
		StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");

		JSONObject detailObj = new JSONObject();

		try {
			E12GenericUtility e12Gen = new E12GenericUtility();
			String applDataFormat = e12Gen.getApplDateFormat();

			// Joined with DATA_MODEL_USE, so a model used by several objects returns one row per
			// use.
			String query = "SELECT U.DATA_MODEL, U.LAST_DOWNLOAD_ON, U.SCOPE_KEY," + " D.FORMAT, D.VALID_DAYS, C.IS_CRITICAL"
					+ " FROM DATA_MODEL_USER U, DATA_MODEL D, DATA_MODEL_USE C" + " WHERE U.DATA_MODEL = D.DATA_MODEL" + " AND U.DATA_MODEL = C.DATA_MODEL"
					+ " AND U.DATA_MODEL = ?" + " AND USER_CODE = ?";

			pstmt = conn.prepareStatement(query);
			pstmt.setString(1, dataModel);
			pstmt.setString(2, loginCode);

			rs = pstmt.executeQuery();
			JSONObject root = new JSONObject();
			while (rs.next()) {
				StringBuffer xmlStringBuff = new StringBuffer();

				String dataModelName = checkNull(rs.getString("DATA_MODEL"));
				// A null LAST_DOWNLOAD_ON makes the formatter throw, and the whole call then fails
				// with ITMException.
				Date downloadDate = rs.getDate("LAST_DOWNLOAD_ON");
				SimpleDateFormat formatter = new SimpleDateFormat(applDataFormat);
				String strDate = formatter.format(downloadDate);

				String scopeValue = checkNull(rs.getString("SCOPE_KEY"));
				String format = (checkNull(rs.getString("FORMAT"))).toLowerCase();
				String validDays = checkNull(rs.getString("VALID_DAYS"));
				String isCritical = checkNull(rs.getString("IS_CRITICAL"));

				xmlStringBuff.append("<Detail>\r\n");
				// A real scope key is appended to the name, so model CUST with key site=S1 reports
				// CUST_site=S1. An empty key, or "none" (what writeDataToFile records when there
				// is no scope), keeps the bare name.
				if (scopeValue != null && scopeValue.length() > 0 && !"none".equalsIgnoreCase(scopeValue)) {
					xmlStringBuff.append("<data_model_name>").append("<![CDATA[").append(dataModelName + "_" + scopeValue).append("]]></data_model_name>\r\n");
					detailObj.put("data_model_name", dataModelName + "_" + scopeValue);
				} else {
					xmlStringBuff.append("<data_model_name>").append("<![CDATA[").append(dataModelName).append("]]></data_model_name>\r\n");
					detailObj.put("data_model_name", dataModelName);
				}
				xmlStringBuff.append("<download_date>").append("<![CDATA[").append(strDate).append("]]></download_date>\r\n");
				detailObj.put("download_date", strDate);
				xmlStringBuff.append("<scope_value>").append("<![CDATA[").append(scopeValue).append("]]></scope_value>\r\n");
				detailObj.put("scope_value", scopeValue);
				xmlStringBuff.append("<format>").append("<![CDATA[").append(format).append("]]></format>\r\n");
				detailObj.put("format", format);
				xmlStringBuff.append("<valid_days>").append("<![CDATA[").append(validDays).append("]]></valid_days>\r\n");
				detailObj.put("valid_days", validDays);
				xmlStringBuff.append("<expirary_date>").append("<![CDATA[").append(calculateExpiraryDate(validDays))
						.append("]]></expirary_date>\r\n");
				// The expiry is counted from today, not from the download date; empty or zero
				// VALID_DAYS give "".
				detailObj.put("expirary_date", calculateExpiraryDate(validDays));
				xmlStringBuff.append("<is_critical>").append("<![CDATA[").append(isCritical).append("]]></is_critical>\r\n");
				detailObj.put("is_critical", isCritical);

				xmlStringBuff.append("</Detail>\r\n");

				valueXmlString.append(xmlStringBuff.toString());

				root.put("detail", detailObj);

			}

			valueXmlString.append("</Root>\r\n");

		} catch (SQLException se) {
			se.printStackTrace();
			throw new ITMException(se);
		} catch (Exception e) {
			throw new ITMException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ITMException(e);
			}
		}
		BaseLogger.log("2", null, null,
				"Alex log xml String valueXmlString [" + detailObj.length() + "]");
		BaseLogger.log("2", null, null,
				"Alex log xml String valueXmlString [" + detailObj.toString() + "]");

		return detailObj;
	}
	 /**
	  * Lists data model metadata without running the models, except when a name is given: that
	  * model is run and stored through getDataModel, and its string is returned directly.
	  * Otherwise, only for mobile callers or a non-empty downloadDM, it returns
	  * {"root":{"data_model":[...]}} with one entry per model linked to the user's menu objects.
	  * In every other case it returns {}.
	  */
	 public String prepareDataModeldetail(String userCode, String profileId, String applName, boolean isMobile, UserInfoBean userInfo, String dataModelName, String scopeParams, String reponseFormat, String downloadDM) throws ITMException 
	    {
	    	E12GenericUtility e12genericUtility = new E12GenericUtility();
	    	Connection conn = null;
			PreparedStatement pstmt = null;
			Statement stmt = null;
			ResultSet rs = null;
			Statement stmt1 = null;
			ResultSet rs1 = null;
			Statement stmt2 = null;
			ResultSet rs2 = null;
			JSONObject rootObj = new JSONObject();
	        try
	        {
	        	BaseLogger.log("3", userInfo, null, "API prepareDataModeldetails userCode==>"+userCode);
	        	BaseLogger.log("3", userInfo, null, "API prepareDataModeldetails profileId==>"+profileId);
	        	BaseLogger.log("3", userInfo, null, "API prepareDataModeldetails applName==>"+applName);
	        	BaseLogger.log("3", userInfo, null, "API prepareDataModeldetails isMobile==>"+isMobile);
	        	BaseLogger.log("3", userInfo, null, "API prepareDataModeldetails dataModelName==>"+dataModelName);
	        	BaseLogger.log("3", userInfo, null, "API prepareDataModeldetails scopeParams==>"+scopeParams);
	        	BaseLogger.log("3", userInfo, null, "API prepareDataModeldetails reponseFormat==>"+reponseFormat);
	        	BaseLogger.log("3", userInfo, null, "API prepareDataModeldetails downloadDM==>"+downloadDM);
	        	BaseLogger.log("3", userInfo, null, "API prepareDataModeldetails userInfo==>"+userInfo);
	        	String transDB = userInfo.getTransDB();
	    	    BaseLogger.log("3", userInfo, null, "API 67 TransDB valueis ["+transDB+"] dataModelName ["+dataModelName+"] scopeParams["+scopeParams+"]");
	    	    ConnDriver connDriver = new ConnDriver();
	    	    conn = connDriver.getConnectDB(transDB);
	                dataModelName = checkNull(dataModelName);
	                if(dataModelName.length() > 0 )
	                {
	                	// Returning from inside try still runs the finally block, which closes the
	                	// connection after getDataModel finishes.
	                	return getDataModel(conn, dataModelName, userInfo, profileId, "",  scopeParams, reponseFormat);
	                }else if(isMobile  || !"".equalsIgnoreCase(checkNull(downloadDM)) ) 
	                {
	                	String usrLevQry = "SELECT USR_LEV FROM USERS WHERE CODE = ?";
	    	    		PreparedStatement levelStmt = conn.prepareStatement(usrLevQry);
	    	    		levelStmt.setString(1, userCode);
	    	    		stmt = levelStmt;
	    	    		rs = levelStmt.executeQuery();
	    	    		int level = 0;
	    	    		if(rs.next())
	    	    		level = rs.getInt("USR_LEV");
	    	    		if(stmt != null){stmt.close();stmt = null;}
	    	    		if(rs != null){rs.close();rs = null;}
	    	    		String menuQry="";
	    	    		// Same menu selection as the download-all path of prepareDataModeldetails:
	    	    		// rights-filtered for level 1 and above, the whole menu otherwise, with
	    	    		// the same MOB_DEPLOY filter.
	    	    		if(level >= 1)
	    	    		{
	    	    		    menuQry = "SELECT B.WIN_NAME,B.OBJ_TYPE  FROM USER_RIGHTS A, ITM2MENU B  WHERE A.PROFILE_ID IN "+ E12GenericUtility.getFormattedProfileId(profileId) +" AND A.APPLICATION=B.APPLICATION AND A.MENU_ROW=B.LEVEL_1 "
	    	    		              + " AND A.MENU_COL=B.LEVEL_2 AND A.MENU_SUBCOL=B.LEVEL_3 "
	    	    		              + " AND A.LEVEL_4=B.LEVEL_4 AND A.LEVEL_5=B.LEVEL_5 "
	    	    		              + (isMobile ? " AND ( B.MOB_DEPLOY = 'Y' OR B.MOB_DEPLOY = 'B' )" : "  AND ( B.MOB_DEPLOY != 'Y' OR B.MOB_DEPLOY is null ) ")
	    	    		              + " ORDER BY A.APPLICATION,A.MENU_ROW,A.MENU_COL,A.MENU_SUBCOL,A.LEVEL_4,A.LEVEL_5 ";
	    	    		}
	    	    		else
	    	    		{
	    	    		    menuQry = "SELECT APPLICATION APP,WIN_NAME,OBJ_TYPE  FROM ITM2MENU WHERE WIN_NAME NOT IN ('-') "
	    	    		              + (isMobile ? " AND ( MOB_DEPLOY = 'Y' OR MOB_DEPLOY = 'B' )" : "  AND ( MOB_DEPLOY != 'Y' OR MOB_DEPLOY is null ) ")
	    	    		              + "ORDER BY APPLICATION,LEVEL_1,LEVEL_2,LEVEL_3,LEVEL_4,LEVEL_5";
	    	    		}
	    	    		BaseLogger.log("3", userInfo, null, "Dm1 ---88 menuQry ["+menuQry+"]");
	    	    		stmt1 = conn.createStatement();
	    	    		rs1 = stmt1.executeQuery(menuQry);
	    	    		HashMap<String, String> allowedObjMap = new HashMap<String, String>();
	    	    		while(rs1.next())
	    	    		{
	    	    		    String winName = checkNull(rs1.getString("WIN_NAME"));
	    	    		    String objType = checkNull(rs1.getString("OBJ_TYPE"));
	    	    		    String tempWinName = winName;
	    	    		    if(winName != null && !"".equalsIgnoreCase(winName))
	    	    		    {
	    	    		        // Same window-name normalisation as prepareDataModeldetails,
	    	    		        // including the "&amp;" replacement that starts again from the raw
	    	    		        // name.
	    	    		        if(winName.indexOf("w_") != -1)
	    	    		        {
	    	    		            tempWinName = winName.substring(2);
	    	    		        }	    	    		        
	    	    		        if(winName.indexOf("&amp;") != -1)
	    	    		        {
	    	    		            tempWinName = winName.replaceAll("&amp;", "&");
	    	    		        }
	    	    		    }
	    	    		    else
	    	    		    {
	    	    		        tempWinName = "";
	    	    		    }
	    	    		    allowedObjMap.put(tempWinName, objType);
	    	    		}
	    	    		    
	    	    		BaseLogger.log("3", userInfo, null, "API E12DataModelComponent allowed map is ["+ allowedObjMap +"]");
	    	    		if(stmt1 != null)
	    	    		{
	    	    		    stmt1.close();
	    	    		    stmt1 = null;
	    	    		}
	    	    		if(rs1 != null)
	    	    		{
	    	    		    rs1.close();
	    	    		    rs1 = null;
	    	    		}
	    	    		JSONObject resultJson = new JSONObject();
	    	    		JSONArray dataModelArray = new JSONArray();
	    	    		for(Map.Entry<String, String>  m : allowedObjMap.entrySet())
	    	    		{
	    	    		    String key = m.getKey();
	    	    		    String value = m.getValue();
	    	    		    String sqlQuery = "";
	    	    		    SimpleDateFormat sdf = new SimpleDateFormat(e12genericUtility.getApplDateFormat());
	    	    			String currentDateStr = sdf.format(new Date());
	    	    			currentDateStr = e12genericUtility.getValidDateTimeString(currentDateStr, e12genericUtility.getApplDateFormat(), e12genericUtility.getDBDateFormat());
	    	    			BaseLogger.log("3", userInfo, null, "API 16052022 currDate [" + currentDateStr +"]");
	    	    		    // downloadDM must be non-null here because it is compared directly.
	    	    		    // Unlike the desktop path of prepareDataModeldetails, there is no
	    	    		    // DATA_SOURCE filter.
	    	    		    if(downloadDM.equalsIgnoreCase("A") || downloadDM.equalsIgnoreCase(""))
	    	    		    {
	    	    		    		sqlQuery = " SELECT D.DATA_MODEL, D.DESCR, D.DATA_SOURCE, D.SOURCE_DET, D.SOURCE_INPUT, D.SCOPE_NAME, D.COLUMN_ORDER, U.OBJ_NAME, U.FORM_NAME, U.FIELD_NAME," 
	    	    		        + " U.IS_CRITICAL, U.POPHELP," 
	    	    		        + " D.FORMAT,D.VALID_DAYS " 
	    	    		        + " FROM DATA_MODEL D, DATA_MODEL_USE U  WHERE D.DATA_MODEL = U.DATA_MODEL AND U.OBJ_NAME = ?";
	    	    		        pstmt = conn.prepareStatement(sqlQuery);
	    	    		        pstmt.setString(1, key);
	    	    		    }
	    	    		    else
	    	    		    {
	    	    		        sqlQuery = " SELECT D.DATA_MODEL, D.DESCR, D.DATA_SOURCE, D.SOURCE_DET, D.SOURCE_INPUT, D.SCOPE_NAME, D.COLUMN_ORDER, U.OBJ_NAME, U.FORM_NAME, U.FIELD_NAME," 
	    	    		        + " U.IS_CRITICAL,U.POPHELP,  D.FORMAT,D.VALID_DAYS"
	    	    		        + " FROM DATA_MODEL D , DATA_MODEL_USE U ,DATA_MODEL_USER R where D.DATA_MODEL = U.DATA_MODEL AND U.OBJ_NAME = ? AND R.USER_CODE= ? AND U.DATA_MODEL = R.DATA_MODEL AND R.IS_DIRTY = 'T' AND R.IS_DIRTY_ON+COALESCE(D.VALID_DAYS,0)=?";
	    	    		        pstmt = conn.prepareStatement(sqlQuery);
	    	    		        pstmt.setString(1, key);
	    	    		        pstmt.setString(2, userCode);
	    	    		        pstmt.setTimestamp(3, Timestamp.valueOf(currentDateStr));
	    	    		    }
	    	    		    BaseLogger.log("3", userInfo, null, "API sqlQuery to be executed ["  + sqlQuery +"]");
	    	    		    if(pstmt != null)
	    	    		    {
	    	    		        rs2 = pstmt.executeQuery();
	    	    		        while(rs2.next())
	    	    		        {
	    	    		        	JSONObject dataModelObject = new JSONObject();
	    	    					dataModelObject.put("data_model", checkNull(rs2.getString("DATA_MODEL")));
	    	    					dataModelObject.put("descr", checkNull(rs2.getString("DESCR")));
	    	    					dataModelObject.put("format", checkNull(rs2.getString("FORMAT")));
	    	    					String valid_day = checkNull(rs2.getString("VALID_DAYS"));
	    	    					// VALID_DAYS is returned as a number, 0 when empty. A
	    	    					// non-numeric value throws NumberFormatException, and the call
	    	    					// fails with ITMException.
	    	    					dataModelObject.put("valid_days", valid_day.length()>0 ? Integer.parseInt(valid_day) : 0);
	    	    					dataModelObject.put("scope_name", checkNull(rs2.getString("SCOPE_NAME")));
	    	    					dataModelObject.put("obj_name", checkNull(rs2.getString("OBJ_NAME")));
	    	    					dataModelObject.put("form_name", checkNull(rs2.getString("FORM_NAME")));
	    	    					dataModelObject.put("field_name", checkNull(rs2.getString("FIELD_NAME")));
	    	    					dataModelObject.put("is_critical", checkNull(rs2.getString("IS_CRITICAL")));
	    	    					dataModelObject.put("pophelp", checkNull(rs2.getString("POPHELP")));
	    	    					dataModelArray.put(dataModelObject);
	    	    		        }
	    	    		    }
	    	    		    if(pstmt != null)
	    	    		    {
	    	    		        pstmt.close();
	    	    		        pstmt = null;
	    	    		    }
	    	    		    
	    	    		    if(rs2 != null)
	    	    		    {
	    	    		        rs2.close();
	    	    		        rs2 = null;
	    	    		    }
	    	    		}
	    	    		resultJson.put("data_model", dataModelArray);
	    	    		rootObj.put("root", resultJson);
	    	    		BaseLogger.log("3", userInfo, null, "Final JSON of Datamodel= " + rootObj.toString());
	                }
	            }
	        catch(SQLException se)
	        {
	            se.printStackTrace();
	            throw new ITMException(se);
	        }
	        catch(Exception e)
	        {
	            throw new ITMException(e);
	        }
	        finally
	        {
	            try
	            {
	                if(stmt != null){stmt.close();stmt=null;}
	                if(pstmt != null){pstmt.close();pstmt=null;}
	                if(rs != null){rs.close();rs=null;}
	                if(stmt1 != null){stmt1.close();stmt1=null;}
	                if(rs1 != null){rs1.close();rs1=null;}
	                if(stmt2 != null){stmt2.close();stmt2=null;}
	                if(rs2 != null){rs2.close();rs2=null;}
	            }
	            catch(Exception e2)
	            {
	                e2.printStackTrace();
	                throw new ITMException(e2);
	            }
	            if(conn != null)
	            {
	                try
	                {
	                    conn.close();
	                    conn = null;
	                }
	                catch(SQLException e)
	                {
	                    e.printStackTrace();
	                    throw new ITMException(e);
	                }
	            }
	        }
	        BaseLogger.log("3",userInfo,null,"RIADataSyncServlet send response : xmlData="+rootObj.toString());
	        return rootObj.toString();
	    }
    
    /**
     * Runs one model by name through storeDataModel for each of its DATA_MODEL_USE rows. For each
     * row it appends the file URL, or a one-element JSON array of the detail object when
     * reponseFormat is JSON, followed by "~#" and the caller's download-log XML. Several rows are
     * concatenated with no separator between their entries.
     */
    private String getDataModel(Connection conn, String dataModelName, UserInfoBean userInfo, String profileId, String objType,  String scopeParams, String reponseFormat) throws ITMException {
    	StringBuffer pathUri = new StringBuffer();
    	Statement st = null;
		Statement stmt2 = null;
		ResultSet rs2 = null;
		ResultSet rst = null;
		try
		{
			String  sqlQuery = " SELECT D.DATA_MODEL, D.DESCR, D.DATA_SOURCE, D.SCOPE_NAME, U.OBJ_NAME, D.SOURCE_DET, D.SOURCE_INPUT," 
					+ " D.FORMAT, D.COLUMN_ORDER, U.FORM_NAME, U.FIELD_NAME, U.IS_CRITICAL, U.POPHELP " 
					+ "  FROM DATA_MODEL D, DATA_MODEL_USE U " 
					+ " WHERE D.DATA_MODEL = U.DATA_MODEL AND D.DATA_MODEL = ?";
			
			PreparedStatement dataModelStmt = conn.prepareStatement(sqlQuery);
			dataModelStmt.setString(1, dataModelName);
			stmt2 = dataModelStmt;
			rs2 = dataModelStmt.executeQuery();
			
			while(rs2.next())
			{
				String dataModel = checkNull(rs2.getString("DATA_MODEL"));
				String descriptiopn = checkNull(rs2.getString("DESCR"));
				String dataSource = checkNull(rs2.getString("DATA_SOURCE"));
				String sourceDetail = checkNull(rs2.getString("SOURCE_DET"));
				String sourceInput = checkNull(rs2.getString("SOURCE_INPUT"));
				String dmObjName = checkNull(rs2.getString("OBJ_NAME"));
				String formName = checkNull(rs2.getString("FORM_NAME"));
				String fieldName = checkNull(rs2.getString("FIELD_NAME"));
				String isCritical = checkNull(rs2.getString("IS_CRITICAL"));
				String popHelp = checkNull(rs2.getString("POPHELP"));
				String format = checkNull(rs2.getString("FORMAT"));
				String businessArgs = "";
				String scopeName  = checkNull(rs2.getString("SCOPE_NAME"));
				String columnOrder =  checkNull(rs2.getString("COLUMN_ORDER"));
				
				BaseLogger.log("3", userInfo, null, "315 dataSource ["+dataSource+"] dataModel ["+dataModel+"] popHelp ["+popHelp+"] format ["+format+"]");
				
				String filePath = "";
				// scopeParams is passed through here, unlike on the download-all path, so request
				// parameters can name the stored file.
				JSONObject fileDetailJson = storeDataModel(dmObjName, fieldName, formName, isCritical, popHelp, dataSource, sourceDetail, sourceInput, businessArgs, userInfo, profileId,  objType, conn, format, dataModel, scopeName, scopeParams, columnOrder, descriptiopn, reponseFormat);
				if(fileDetailJson != null && fileDetailJson.has("file_path"))
				{
				    filePath = checkNull(fileDetailJson.getString("file_path"));
				}
				
				BaseLogger.log("3",userInfo,null,"FilePath added is -- filePath ["+filePath +"]");
				if(!"".equalsIgnoreCase(filePath) && filePath.length() > 0)
				{
					if("JSON".equalsIgnoreCase(reponseFormat)) {
						pathUri.append(new JSONArray().put(fileDetailJson));
					}else {
						pathUri.append(filePath);
					}
				}
		         // The log is read after storeDataModel has committed, so it already includes the
		         // download just recorded. getLogXml always returns at least the Root wrapper, so
		         // "~#" is always added.
		         String logXml = getLogXml(userInfo.getLoginCode(), conn, dataModelName);
		         
		         if(logXml.length() >0) {
		        	pathUri.append("~#");
		        	pathUri.append(logXml);
		         }
			}
			// Also closed in the body; the nulls stop the finally block from closing them again.
			if(rs2 != null){rs2.close();rs2=null;}
			if(stmt2 != null){stmt2.close();stmt2=null;}
		        
		}
		catch(SQLException se)
		{
		    se.printStackTrace();
		    throw new ITMException(se);
		}
		catch(Exception e)
		{
		    throw new ITMException(e);
		}
		finally
		{
		    try
		    {
		        if(rs2 != null){rs2.close();rs2=null;}
		        if(stmt2 != null){stmt2.close();stmt2=null;}	        
		        if(rst != null){rst.close();rst=null;}
		        if(st != null){st.close();st=null;}
		    }
		    catch(Exception e2)
		    {
		        e2.printStackTrace();
		    }
		}
		return pathUri.toString();
	}
    
    /**
     * xml data
     * @param String : loginCode
     * @return String : in xml format
     * @see ibase.utility.UserInfoBean
     */
    
    public String getLogXml(String loginCode, Connection conn, String dataModel) throws ITMException {
    	ResultSet rs = null;
		PreparedStatement pstmt = null;
		// Returns a Root document with one Detail per joined row; with no download record it is
		// just the empty Root wrapper. The fields match getLogJSON, including the scope suffix on
		// data_model_name and an expiry counted from today.
		StringBuffer valueXmlString = new StringBuffer( "<?xml version=\"1.0\"?>\r\n<Root>\r\n");
		try
		{
		    E12GenericUtility e12Gen = new E12GenericUtility();
		    String applDataFormat = e12Gen.getApplDateFormat();
		    
		    String query = "SELECT U.DATA_MODEL, U.LAST_DOWNLOAD_ON, U.SCOPE_KEY," +
		    			   " D.FORMAT, D.VALID_DAYS, C.IS_CRITICAL" +
		    			   " FROM DATA_MODEL_USER U, DATA_MODEL D, DATA_MODEL_USE C" +
		    			   " WHERE U.DATA_MODEL = D.DATA_MODEL" +
		    			   " AND U.DATA_MODEL = C.DATA_MODEL" +
		    			   " AND U.DATA_MODEL = ?" +
		    			   " AND USER_CODE = ?";
		    
		    pstmt = conn.prepareStatement(query);
		    pstmt.setString(1, dataModel); 
		    pstmt.setString(2, loginCode);
		    
		    rs = pstmt.executeQuery(); 
		    while(rs.next())
		    {
				StringBuffer xmlStringBuff = new StringBuffer();
				
		    	String dataModelName = checkNull(rs.getString("DATA_MODEL"));
		    	Date downloadDate = rs.getDate("LAST_DOWNLOAD_ON");
		    	SimpleDateFormat formatter = new SimpleDateFormat(applDataFormat);
		    	String strDate = formatter.format(downloadDate);
		    	
		    	String scopeValue = checkNull(rs.getString("SCOPE_KEY"));
		    	String format = (checkNull(rs.getString("FORMAT"))).toLowerCase();
		    	String validDays = checkNull(rs.getString("VALID_DAYS"));
		    	String isCritical = checkNull(rs.getString("IS_CRITICAL"));

	        xmlStringBuff.append("<Detail>\r\n");
				if (scopeValue != null && scopeValue.length() > 0 && !"none".equalsIgnoreCase(scopeValue)) {
					xmlStringBuff.append("<data_model_name>").append("<![CDATA[").append(dataModelName + "_" + scopeValue).append("]]></data_model_name>\r\n");
				} else {
					xmlStringBuff.append("<data_model_name>").append("<![CDATA[").append(dataModelName).append("]]></data_model_name>\r\n");
				}
				xmlStringBuff.append("<download_date>").append("<![CDATA[").append(strDate).append("]]></download_date>\r\n");
				xmlStringBuff.append("<scope_value>").append("<![CDATA[").append(scopeValue).append("]]></scope_value>\r\n");
				xmlStringBuff.append("<format>").append("<![CDATA[").append(format).append("]]></format>\r\n");
				xmlStringBuff.append("<valid_days>").append("<![CDATA[").append(validDays).append("]]></valid_days>\r\n");
				xmlStringBuff.append("<expirary_date>").append("<![CDATA[").append(calculateExpiraryDate(validDays)).append("]]></expirary_date>\r\n");
				xmlStringBuff.append("<is_critical>").append("<![CDATA[").append(isCritical).append("]]></is_critical>\r\n");

				xmlStringBuff.append("</Detail>\r\n");
				
				valueXmlString.append(xmlStringBuff.toString());
		    }
	        valueXmlString.append("</Root>\r\n");
		}
		catch(SQLException se)
		{
			se.printStackTrace();
			throw new ITMException(se);
		}
		catch(Exception e)
		{
			throw new ITMException(e);
		}
		finally
		{
			try
			{
			    if(rs != null)
			    {
			        rs.close();
			    }
			    if(pstmt != null)
			    {
			        pstmt.close();
			    }
			}
			catch(SQLException e)
			{
			    e.printStackTrace();
			    throw new ITMException(e);
			}
		}
		BaseLogger.log("2", null, null, "Alex log xml String valueXmlString [" + valueXmlString.length() + "]");
		
		return valueXmlString.toString();
    }
    
    /**
     * store and get the data view file for provided data model
     * @param String : objName
     * @param String : fieldName
     * @param String : formLevel
     * @param String : isCritical
     * @param String : popHelp
     * @param String : dataSource
     * @param String : dataSourceDetails
     * @param String : sourceInput
     * @param String : businessArgs
     * @param UserInfoBean : object of UserInfoBean
     * @param String : profileId
     * @param String : objType
     * @param Connection : connection object
     * @param String : format
     * @param String : dataModelName
     * @param String : scopeName
     * @param String : scopeParams
     * @param String : columnOrder
     * @param String : description
     * @param String : reponseDataFormat
     * @return JSONObject : data model details with file path
     * @see ibase.utility.UserInfoBean
     */
    private JSONObject storeDataModel(String objName, String fieldName, String formLevel, String isCritical, String popHelp, String dataSource, String dataSourceDetails, String sourceInput, String businessArgs, UserInfoBean userInfo, String profileId, String objType, Connection conn, String format, String dataModelName, String scopeName, String scopeParams, String columnOrder, String description, String reponseDataFormat) throws ITMException {
    	
    	// Unlike getDataModel, every branch here ends in writeDataToFile, which writes the data
    	// under the login's SCOPE_DATA folder and records the download; 'W' sources are handled
    	// the same way as 'S' and 'M'. The result holds file_path and status "success" only when a
    	// URL came back.
    	String returnLocation = "";
		String fileNameToStore = "";
		String scopeValue = "";
		String loginCode = "";
		String paramXml = "";
		String scopeParamKey = "";
		ArrayList<String> scopeNamesList = null;
		JSONObject dataModelData = new JSONObject();
    	
    	try
		{ 
		    String transDB = userInfo.getTransDB();
		    
		    fileNameToStore = dataModelName;
		    
		    BaseLogger.log("3",userInfo,null,"373 Received data model details are objName ["+objName+"] fieldName ["+fieldName+"] formLevel ["+formLevel+"] isCritical ["+isCritical+"] businessArgs ["+businessArgs+"] profileId ["+profileId+"] objType ["+objType+"]");
		    
		    BaseLogger.log("3",userInfo,null,"Received data model details are popHelp ["+popHelp+"] dataSource ["+dataSource+"] sourcedetails ["+dataSourceDetails+"] sourceINput ["+sourceInput+"] userInfo ["+userInfo.toString()+"] scopeName ["+scopeName+"]");
		    BaseLogger.log("3",userInfo,null,"received ScopeParams are ["+scopeParams+"]");
		    String xtraParams = getXtraParams(userInfo.toString());
		    E12GenericUtility genericUtility = new E12GenericUtility();
			 loginCode= checkNull(genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode"));
			 BaseLogger.log("3",userInfo,null,"1111111111 scopeName ["+scopeName+"]");
		    if(scopeName != null)
		    {
		    	String[] scopeNames = scopeName.split("&");
				scopeNamesList = new ArrayList<String>(Arrays.asList(scopeNames));
		    }
		    BaseLogger.log("3",userInfo,null,"scopeNamesList ["+scopeNamesList+"]");
		    HashMap<String, String> scopeParamsMap = new HashMap<String, String>();

		    // Only parts containing "=" are parsed, so for "emp=E1&x" the bare "x" is skipped. The
		    // other parsing rules match getDataModel.
		    if(scopeParams != null && scopeParams.contains("="))
		    {
			String[] scopeParameters = scopeParams.split("&");
			if(scopeParameters != null && scopeParameters.length > 0)
			{
			    for(int i=0; i< scopeParameters.length; i++)
			    {
				String param = scopeParameters[i];
				
				BaseLogger.log("3",userInfo,null,"Current param is [" + param +"]");
				if(param.contains("="))
				{
				    String[] paramArr = param.split("=");
				    
				    String paramName = "";
				    String paramValue = "";
				    
				    if(paramArr.length == 1)
				    {
					paramName = paramArr[0];
				    }
				    else if(paramArr.length == 2)
				    {
					paramName = paramArr[0];
					paramValue = paramArr[1];
				    }
				    
				    BaseLogger.log("3",userInfo,null,"Current paramName ["+paramName+"] paramValue ["+paramValue+"]");
				    paramXml += "<"+ paramName + ">" + "<![CDATA[" + paramValue + "]]>"+ "</"+ paramName +">";
				    
				    scopeParamsMap.put(paramName, paramValue);
				    if(scopeNamesList != null && scopeNamesList.contains(paramName))
				    {
					scopeParamKey += paramName + "=" + paramValue + "&";
				    }
				}
			    }
			    
			    if(scopeParamKey.length() > 0)
			    	scopeParamKey = scopeParamKey.substring(0, scopeParamKey.lastIndexOf("&"));
			}
		    }
		    BaseLogger.log("3",
					userInfo,null,"Alex 33333333334 paramXml ["+paramXml+"] scopeParamKey ["+scopeParamKey+"] ");
		    
		    // Same rule as the in-memory variant: when there are several scope names, the last one
		    // decides scopeValue.
		    if( scopeName != null && scopeName.length()>0 && scopeName.contains("&"))
		    {
		    	String[] scopeNamesArr = scopeName.split("&");
		    	if(scopeNamesArr != null && scopeNamesArr.length > 0) {
		    		for(int i=0 ;i<scopeNamesArr.length;i++) {
		    			String name = checkNull(scopeNamesArr[i]);
		    			scopeValue = checkNull(genericUtility.getValueFromXTRA_PARAMS(xtraParams, name));
		    		}
		    	}
		    }
		    else if(scopeName.length() >0)
		    {
		    	scopeValue = checkNull(genericUtility.getValueFromXTRA_PARAMS(xtraParams, scopeName));
		    	
		    }
		    	BaseLogger.log("3",userInfo,null,"Jordan scopeValue ["+scopeValue+"]");
				// With an empty scope value and scopeParamKey "emp=E1", model EMP is stored as
				// EMP_emp=E1 plus the format, and "emp=E1" is what DATA_MODEL_USER records as
				// SCOPE_KEY.
				if(scopeValue.length() > 0)
				{
				    fileNameToStore = dataModelName + "_" + scopeValue;
				}
				else if(scopeParamKey != null && scopeParamKey.length() > 0)
					{
						fileNameToStore = dataModelName + "_" + scopeParamKey;
						scopeValue = scopeParamKey;
				    
					}
				
			BaseLogger.log("3",userInfo,null,"559 fianl fileNameToStore ["+fileNameToStore+"] scopeValue ["+scopeValue+"]");
		    // PROCESSING THE DATA MODEL DETAILS
		    if("B".equalsIgnoreCase(dataSource))
		    {
				// business component
				String outputFormat = format;
				String formNo = "";
				
				if(!"".equalsIgnoreCase(formLevel))
				{
				    if(formLevel.trim().length() > 1)
				    {
				    	formNo = formLevel;
				    }
				    else
				    {
				    	formNo = formLevel;
				    }
				}
				
				String serviceCode = dataSourceDetails;
				
				StringBuffer valueXmlString = new StringBuffer( "<?xml version=\"1.0\"?>\r\n<Root>\r\n<Header></Header>\r\n<Errors></Errors>\r\n");
				valueXmlString.append("<Detail1 objContext='1' domID='1'>\r\n");
				valueXmlString.append("<sales_pers><![CDATA[" + loginCode + "]]></sales_pers>\r\n");
				valueXmlString.append("<obj_name><![CDATA[" + objName + "]]></obj_name>\r\n");
				valueXmlString.append("<form_no><![CDATA[" + formNo + "]]></form_no>\r\n");
				valueXmlString.append("<field_name><![CDATA[" + fieldName + "]]></field_name>\r\n");
				valueXmlString.append("<output_format><![CDATA[" + outputFormat + "]]></output_format>\r\n");
				valueXmlString.append("<scope_object><![CDATA[" + scopeName + "]]></scope_object>\r\n");
				valueXmlString.append("<scope_input><![CDATA[" + sourceInput + "]]></scope_input>\r\n");
				
				valueXmlString.append(paramXml);
				
				valueXmlString.append("</Detail1>\r\n");
				valueXmlString.append(userInfo.toString());
				valueXmlString.append("</Root>\r\n");
				
				DBAccessEJB dbAccess = new DBAccessEJB();
				// With no event context nothing is written and returnLocation stays "", so the
				// result object is empty.
				String eventContext = dbAccess.getDBColumnValue("SYSTEM_EVENTS", "EVENT_CONTEXT", " OBJ_NAME = '"+objName+"' AND EVENT_CODE = 'get_scope_data' AND SERVICE_CODE = '"+serviceCode+"'", transDB);
				eventContext = E12GenericUtility.checkNull(eventContext);
				
				if(eventContext.trim().length() > 0)
				{
				    EventManagerEJB eventManager = new EventManagerEJB();
				    String dataString = "";
				    
				    BaseLogger.log("3", userInfo, null, "value xml String to EJB valueXmlString [" + valueXmlString.toString() +"]");
				    
					// Executing the event
					if (eventManager.isEventFound(objName, "get_scope_data", serviceCode, userInfo))
					{
						// When the event is not found, dataString stays empty, and an empty file
						// is still written and recorded.
						dataString = eventManager.executeSystemEventByServiceCode(objName, "get_scope_data", eventContext, serviceCode, valueXmlString.toString(), valueXmlString.toString(), xtraParams, "1", userInfo);
					}
				
					dataString = checkNull(dataString);
				    	
				    BaseLogger.log("3",userInfo,null,"E12DataModelComp: popuplateScopeDetails: for "+ objName + "dataString[" + dataString.length()+"]");
				    String fileName = "";
			    	
			    	fileName = fileNameToStore + "." + format;
			    	
					// The file is named from fileNameToStore and the model's format, for example
					// CUST_S1.json.
					returnLocation = writeDataToFile(loginCode, fileName, dataString, dataModelName, conn, scopeValue, true);
					
					eventManager = null;
				}
				dbAccess = null;
		    }
		    else
		    {
		    	// System, in-memory and web component 
				if(("S".equalsIgnoreCase(dataSource)) || ("M".equalsIgnoreCase(dataSource)) || ("W".equalsIgnoreCase(dataSource)))
				{
				    if((fieldName != null && fieldName.length() > 0) && (popHelp != null && popHelp.length() > 0 ))
				    {
						// A popuphelp defined
						String popHelpString = "";
						
						if("xml".equalsIgnoreCase(format))
						{
						    popHelpString =  getPophelpDataString("", dataSourceDetails, sourceInput, userInfo, popHelp, fieldName );
						}
						else if("json".equalsIgnoreCase(format))
						{
						    popHelpString =  getJsonPophelpDataString("", dataSourceDetails, sourceInput, userInfo, popHelp, fieldName, conn );
						}
						popHelpString = checkNull(popHelpString);
						
						String fileName = "";
						if(!"".equalsIgnoreCase(fieldName))
						{
						    fileName = objName + fieldName + "." + format;
						}
						else if(!"".equalsIgnoreCase(formLevel))
						{
						    
						}
						fileName = fileNameToStore + "." + format;
						
						// The popup help data is written exactly as PopUpEJB returned it, under
						// the model's format extension.
						returnLocation = writeDataToFile(loginCode, fileName, popHelpString, dataModelName, conn, scopeValue, true);
				    }
				    else if("".equalsIgnoreCase(fieldName) && "".equalsIgnoreCase(formLevel))
				    {
						// No Field name no pophelp name defined
						String returnData = "";
						BaseLogger.log("3",userInfo,null,"inside null fieldname s datasouce scopeParamsMap >> "+scopeParamsMap);
						if("xml".equalsIgnoreCase(format))
						{
						    returnData = createDataXML(objName, userInfo.toString(), dataSourceDetails, sourceInput,scopeParamsMap,columnOrder, dataSource);
						}
						else if("json".equalsIgnoreCase(format))
						{
						    returnData = createDataJSON(objName, userInfo.toString(), dataSourceDetails, sourceInput,scopeParamsMap,columnOrder, dataSource);
						}
						// A format other than xml or json writes an empty file with that
						// extension.
						String fileName = fileNameToStore + "." + format;
						returnLocation = writeDataToFile(loginCode, fileName, returnData, dataModelName, conn, scopeValue, true);
				    }
				}
			}

			// returnLocation stays empty only when no branch wrote anything, for example an
			// unknown DATA_SOURCE, or a field with no popup help name.
			if(returnLocation != null && returnLocation.trim().length() > 0)
			{
				dataModelData.put("data_model", dataModelName);
				dataModelData.put("descr", description);
				dataModelData.put("file_path", returnLocation);
				dataModelData.put("status", "success");
			}
		}
		catch(SQLException se)
		{
		    se.printStackTrace();
		    // The error text is written to the model's file unless reponseDataFormat is JSON. Even
		    // then, writeDataToFile records the download and returns the URL, so file_path is
		    // still set.
		    String returnData = getResponseMessage(se.getMessage(), "Failure", format);
		    String fileName =  fileNameToStore + "." + format;
			boolean isWriteFile = true;
			if("JSON".equalsIgnoreCase(reponseDataFormat)) {
				isWriteFile=false;
			}
			// A failure inside writeDataToFile here escapes as ITMException, because it sits
			// outside the inner try.
			returnLocation = writeDataToFile(loginCode, fileName, returnData, dataModelName, conn, scopeValue, isWriteFile);
			try {
				
				dataModelData.put("data_model", dataModelName);
				dataModelData.put("descr", description);
				dataModelData.put("file_path", returnLocation);
				dataModelData.put("status", "error");
				E12GenericUtility e12Gen = new E12GenericUtility();
				String error= "";
				if("JSON".equalsIgnoreCase(format)) {
					error = new JSONObject(returnData).getString("message");
				}else {
					Document dom = e12Gen.parseString(returnData);
					error = e12Gen.getColumnValue("message", dom);
				}
				Document dom = e12Gen.parseString(error);
				String value = e12Gen.getColumnValue("description", dom);
				value = value.replace("exception", "error");
				value = value.replace("Exception", "error");
				if(value.contains("\""))
				{
					value = value.substring(value.indexOf("\"") + 1, value.lastIndexOf("\""));
				}
				BaseLogger.log("2", userInfo, null, "Current Data model file value ["+value+"] ");
				dataModelData.put("error", value);
			} catch (JSONException e1) {
				e1.printStackTrace();
			} 
			catch(Exception e) {
				e.printStackTrace();
			}
		   
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		    
		    String returnData = getResponseMessage(e.getMessage(), "Failure", format);
		    String fileName =  fileNameToStore + "." + format;
			boolean isWriteFile = true;
			if("JSON".equalsIgnoreCase(reponseDataFormat)) {
				isWriteFile=false;
			}
			returnLocation = writeDataToFile(loginCode, fileName, returnData, dataModelName, conn, scopeValue, isWriteFile);
			try {
				
				dataModelData.put("data_model", dataModelName);
				dataModelData.put("descr", description);
				dataModelData.put("file_path", returnLocation);
				dataModelData.put("status", "error");
				E12GenericUtility e12Gen = new E12GenericUtility();
				String error= "";
				if("JSON".equalsIgnoreCase(format)) {
					error = new JSONObject(returnData).getString("message");
				}else {
					Document dom = e12Gen.parseString(returnData);
					error = e12Gen.getColumnValue("message", dom);
				}
				Document dom = e12Gen.parseString(error);
				String value = e12Gen.getColumnValue("description", dom);
				value = value.replace("exception", "error");
				value = value.replace("Exception", "error");
				if(value.contains("\""))
				{
					value = value.substring(value.indexOf("\"") + 1, value.lastIndexOf("\""));
				}
				BaseLogger.log("2", userInfo, null, "Current Data model file value ["+value+"]");
				dataModelData.put("error", value);
			} catch (JSONException e1) {
				e1.printStackTrace();
			} 
			catch(Exception e1) {
				e1.printStackTrace();
			}
		    
		}
		BaseLogger.log("2", userInfo, null, "Current Data model file dataModelData ["+ dataModelData  +"] ");
		BaseLogger.log("2", userInfo, null, "Current Data model file location is ["+returnLocation +"]");
		return dataModelData ;
 
    }
    
    /**
     * Insert or update the download entry of the data model for given user.
     * @param String : dataModel
     * @param String : userCode
     * @param Connection : connection object
     * @param String : scopeValue
     * @return boolean : status
     * @see ibase.utility.UserInfoBean
     */
    private boolean updateDataModelUser(String dataModel, String userCode, Connection conn, String scopeValue) throws ITMException {
    	// Keeps one DATA_MODEL_USER row per model and user. An existing row gets the new download
    	// time and scope key and is marked clean ('F'); a missing one is inserted with the same
    	// values and IS_DIRTY_ON set to now. Each change is committed immediately, and the method
    	// returns true only when a row was written.
    	PreparedStatement pstmt = null;
		boolean isSuccess = false;
		
		ResultSet rs = null;
		try
		{
		    E12GenericUtility genericUtility = new E12GenericUtility(); 
		    SimpleDateFormat sdfFormat = new SimpleDateFormat(genericUtility.getApplDateFormat());
		    // The time goes through the application date format before conversion for
		    // Timestamp.valueOf, so any time of day that format does not carry is dropped.
		    Date date = Calendar.getInstance().getTime();
		    String currDate = sdfFormat.format(date);
		    BaseLogger.log("3", null, null, "While insert into user currDate ["  + currDate +"]");
		    
		    String selectSql = "SELECT * FROM DATA_MODEL_USER WHERE DATA_MODEL = ? AND USER_CODE = ? ";
		    
		    pstmt = conn.prepareStatement(selectSql);
		    pstmt.setString(1, dataModel);
		    pstmt.setString(2, userCode);
		    rs = pstmt.executeQuery();
		    // Only model and user identify the row, so a download under a new scope replaces the
		    // stored key rather than adding a row.
		    if(rs.next())
		    {
			// Data model available for current user so do update
				BaseLogger.log("3", null, null, " data model found for user ["+userCode+"] ");
		    		String updateSql = " UPDATE DATA_MODEL_USER SET LAST_DOWNLOAD_ON = ?, SCOPE_KEY = ?, IS_DIRTY =  ? WHERE DATA_MODEL = ? AND USER_CODE = ? ";
		    		
			    	if(pstmt != null)
			    	{
			    		pstmt.close();
			    	}
			    	pstmt = conn.prepareStatement(updateSql);
					pstmt.setTimestamp(1, Timestamp.valueOf(genericUtility.getValidDateTimeString(currDate, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat()) ));
			    	pstmt.setString(2, scopeValue);
			    	pstmt.setString(3, "F");
					pstmt.setString(4, dataModel);
			    	pstmt.setString(5, userCode);
			    	
					// insertCnt holds the number of updated rows in this branch.
					int insertCnt = pstmt.executeUpdate();
					BaseLogger.log("3", null, null, "Update Count 530!!![" + insertCnt +"]");
					if(insertCnt > 0)
					{
					    conn.commit();
					    isSuccess = true;
					}
		    }
		    else
		    {
			// Data model not available for user so do insert
				BaseLogger.log("3", null, null, "ELSE COND 539!!!");
				String insertSql = " INSERT INTO DATA_MODEL_USER ( DATA_MODEL, USER_CODE, LAST_DOWNLOAD_ON, IS_DIRTY, IS_DIRTY_ON, SCOPE_KEY ) VALUES ( ?, ?, ?, ?, ?, ? ) ";
			    	if(pstmt != null)
					{
			    		pstmt.close();
					}
					pstmt = conn.prepareStatement(insertSql);
					pstmt.setString(1, dataModel);
					pstmt.setString(2, userCode);
					pstmt.setTimestamp(3, Timestamp.valueOf(genericUtility.getValidDateTimeString(currDate, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat()) ));
					pstmt.setString(4, "F");
					pstmt.setTimestamp(5, Timestamp.valueOf(genericUtility.getValidDateTimeString(currDate, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat()) ));
					pstmt.setString(6, scopeValue);
					
					int insertCnt = pstmt.executeUpdate();
					BaseLogger.log("3", null, null, "Insert Count 556!!![" + insertCnt +"]");
					if(insertCnt > 0)
					{
						conn.commit();
						isSuccess = true;
					}
					BaseLogger.log("3", null, null, "After commit 562!!!");
		    }
		}
		catch(SQLException se)
		{
			se.printStackTrace();
			throw new ITMException(se);
		}
		catch(Exception e)
		{
		    throw new ITMException(e);
		}
		finally
		{
			try
			{
			    if(pstmt != null)
			    {
			    	pstmt.close();
			    }
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return isSuccess;
    }
    /**
     * get the data model log for provided user.
     * @param String : loginCode
     * @param String : transDB
     * @return String : log file in xml format
     * @see ibase.utility.UserInfoBean
     */
    @Override
    public String getUserDataModelLog(String loginCode, String transDB) throws ITMException 
    {
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		// Returns the login's download log for every model as a Root document, then "~@!~" and the
		// "@#"-joined offline object names. Unlike getLogXml, data_model_name here never carries
		// the scope suffix.
		StringBuffer valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n");
		
		try
		{
			ConnDriver connDriver = new ConnDriver();
			conn = connDriver.getConnectDB(transDB);
	    	
		    // The offline list is read first on the same connection, which is closed only in the
		    // finally block.
		    String offlineObjNames = getOfflineObjNames(conn);
	    	
	    	E12GenericUtility e12Gen = new E12GenericUtility();
	    	String applDataFormat = e12Gen.getApplDateFormat();
	    	
		    // Joined with DATA_MODEL_USE, so a model used by several objects is listed once per
		    // use.
		    String selectQuery = "SELECT U.DATA_MODEL, U.LAST_DOWNLOAD_ON, U.SCOPE_KEY," +
		    					 " D.FORMAT, D.VALID_DAYS, C.IS_CRITICAL" +
		    					 " FROM DATA_MODEL_USER U, DATA_MODEL D, DATA_MODEL_USE C" +
		    					 " WHERE U.DATA_MODEL = D.DATA_MODEL" +
		    					 " AND U.DATA_MODEL = C.DATA_MODEL" +
		    					 " AND USER_CODE = ?";
		    
	    	pstmt = conn.prepareStatement(selectQuery);
	    	pstmt.setString(1, loginCode); 
	    	rs = pstmt.executeQuery(); 
		    while(rs.next())
		    {
		    	StringBuffer xmlStringBuff = new StringBuffer();
		    	
		    	String dataModelName = checkNull(rs.getString("DATA_MODEL"));
		    	// A null LAST_DOWNLOAD_ON makes the formatter throw, failing the whole log with
		    	// ITMException.
		    	Date downloadDate = rs.getDate("LAST_DOWNLOAD_ON");
		    	SimpleDateFormat formatter = new SimpleDateFormat(applDataFormat);
		    	String strDate = formatter.format(downloadDate);
		    	
		    	String scopeValue = checkNull(rs.getString("SCOPE_KEY"));
		    	String format = (checkNull(rs.getString("FORMAT"))).toLowerCase();
		    	String validDays = checkNull(rs.getString("VALID_DAYS"));
		    	String isCritical = checkNull(rs.getString("IS_CRITICAL"));
	
		    	xmlStringBuff.append("<Detail>\r\n");
		    	xmlStringBuff.append("<data_model_name>").append("<![CDATA[").append(dataModelName).append("]]></data_model_name>\r\n");
		    	xmlStringBuff.append("<download_date>").append("<![CDATA[").append(strDate).append("]]></download_date>\r\n");
		    	xmlStringBuff.append("<scope_value>").append("<![CDATA[").append(scopeValue).append("]]></scope_value>\r\n");
		    	xmlStringBuff.append("<format>").append("<![CDATA[").append(format).append("]]></format>\r\n");
		    	xmlStringBuff.append("<valid_days>").append("<![CDATA[").append(validDays).append("]]></valid_days>\r\n");
		    	xmlStringBuff.append("<expirary_date>").append("<![CDATA[").append(calculateExpiraryDate(validDays)).append("]]></expirary_date>\r\n");
		    	xmlStringBuff.append("<is_critical>").append("<![CDATA[").append(isCritical).append("]]></is_critical>\r\n");
		    	xmlStringBuff.append("</Detail>\r\n");
		    	
		    	valueXmlString.append(xmlStringBuff.toString());
		    	
		    }
		    valueXmlString.append("</Root>\r\n");
		    valueXmlString.append("~@!~");
		    valueXmlString.append(offlineObjNames);
		}
		catch(SQLException se)
		{
			se.printStackTrace();
			throw new ITMException(se);
		}
		catch(Exception e)
		{
			throw new ITMException(e);
		}
		finally
		{
		    try
			{
			    if(rs != null)
			    {
			    	rs.close();
			    }
			    if(pstmt != null)
			    {
			    	pstmt.close();
			    }
			    if(conn != null)
			    {
			    	conn.close();
			    }
			}
		    catch(SQLException e)
					{
			    e.printStackTrace();
			    throw new ITMException(e);
					}
		}
		BaseLogger.log("2", null, null, "Alex log xml String valueXmlString [" + valueXmlString.length() + "]");
		return valueXmlString.toString();
	}
    
    /**
     * get the names of the objects that are cached offline.
     * @param conn : Connection
     * @return String : object names separated by "@#"
     */
    public String getOfflineObjNames(Connection conn) throws ITMException {
    	// Lists transactions whose TRANSETUP.CACHE_OPT is '2', removing any leading "w_" and
    	// following each with "@#". For example, "w_order" and "item" give "order@#item@#"; no
    	// rows give "".
    	ResultSet rs = null;
		PreparedStatement pstmt = null;
		
		String resultStr = "";
		try
		{
		    String selectQuery = "SELECT TRAN_WINDOW FROM TRANSETUP WHERE CACHE_OPT = '2'";
		    pstmt = conn.prepareStatement(selectQuery);
		    rs = pstmt.executeQuery();
		    while(rs.next())
		    {
			String tranWinName = checkNull(rs.getString("TRAN_WINDOW"));
			
			if(tranWinName.startsWith("w_"))
			{
			    tranWinName = tranWinName.substring(tranWinName.indexOf("w_") + 2);
			}
			resultStr += tranWinName + "@#";
		    }
		}
		catch(SQLException se)
		{
		    se.printStackTrace();
		    throw new ITMException(se);
		}
		catch(Exception e)
		{
		    throw new ITMException(e);
		}
		finally
		{
		    try
		    {
		        if(rs != null)
		        {
		        	rs.close();
		        }
		        if(pstmt != null)
		        {
		        	pstmt.close();
		        }
		    }
		    catch(SQLException e)
		    {
		        e.printStackTrace();
		        throw new ITMException(e);
		    }
		}
		BaseLogger.log("2", null, null, "Final offline objects list is resultStr [" + resultStr + "]");
		return resultStr;
    }
    
    
    
    /**
     * write the data to the user's scope data file and update the data model user entry.
     * @param String : loginCode
     * @param String : fileName
     * @param String : dataString
     * @param String : dataModel
     * @param Connection : connection
     * @param String : scopeValue
     * @param boolean : isWriteFile
     * @return String : file URL
     */
    private String writeDataToFile(String loginCode, String fileName, String dataString, String dataModel, Connection conn, String scopeValue, boolean isWriteFile) throws ITMException {
    	// The URL is "/ibase/" plus the part of the file path after "ibase.war" and one separator,
    	// so a path ending in ibase.war/data/SCOPE_DATA/u1/CUST.json gives
    	// /ibase/data/SCOPE_DATA/u1/CUST.json.
    	String fileURL = "/ibase/";
		try
		{
		    // A slash in a scope value would otherwise add path levels, so each one becomes "~":
		    // "CUST_a/b.json" is written as "CUST_a~b.json".
		    if(fileName.contains("/"))
		    {
		        fileName = fileName.replaceAll("/", "~");
		    }
			BaseLogger.log("3",null,null,"Inside write data to file loginCode ["+loginCode +"] fileName  ["+fileName+"] dataModel ["+dataModel+"] scopeValue ["+scopeValue+"]");
		    E12GenericUtility genericUtility = new E12GenericUtility(); 
		    
		    String filePath = CommonConstants.RIA_HDR_DATA_XMLFILE + File.separator +"SCOPE_DATA"+File.separator + loginCode + File.separator + fileName;
		    
		    // mkdir creates only the last level, the login's folder, so the SCOPE_DATA folder
		    // above it has to exist already.
		    if(!new File(CommonConstants.RIA_HDR_DATA_XMLFILE + File.separator +"SCOPE_DATA"+File.separator + loginCode).exists())
		    {
		        new File(CommonConstants.RIA_HDR_DATA_XMLFILE + File.separator +"SCOPE_DATA"+File.separator + loginCode).mkdir();
		    }

		    BaseLogger.log("3",null,null,"write data filePath ["+filePath +"]");
		    // With isWriteFile false no file is written, but the URL is still built and the
		    // download still recorded.
		    if(isWriteFile) {
		    		genericUtility.writeToFile(dataString, filePath);
		    }
		    BaseLogger.log("3",null,null,"Inside write data to file 111");
	    	// If the path contains no "ibase.war", indexOf gives -1, and the URL takes the path
	    	// from index 9 onwards.
	    	fileURL +=filePath.substring(filePath.indexOf("ibase.war") + "ibase.war".length() + 1, filePath.length());
		    BaseLogger.log("3",null,null,"Inside write data to file 222");
			
			// Backslashes from a Windows file separator become "/" so that the result reads as a
			// URL path.
			if(fileURL.contains("\\"))
			{
				fileURL = fileURL.replace('\\', '/');
			}
			BaseLogger.log("3",null,null,"RIADataSyncServlet 1502  fileURL====>"+fileURL);
	
		    // Data model user table update
		    if(dataModel.length() > 0)
			{
		    		// An empty scope is recorded as "none", which the log methods and
		    		// checkModelExists treat as no scope.
		    		if(scopeValue != null && scopeValue.length() > 0)
		    		{
		    			updateDataModelUser(dataModel, loginCode, conn, scopeValue);
				}
				else
				{
					updateDataModelUser(dataModel, loginCode, conn, "none");
				}
			}
		    BaseLogger.log("3",null,null,"Inside write data to file 333");
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		    throw new ITMException(e);
		}
		
		return fileURL;
    }
    
    /**
     * get all the xtra params from the xml string.
     * @param String : userInfoStr string representation of userInfoBean
     * @return String : parameters
     * @exception Exception : throws exception
     */
    private String getXtraParams(String userInfoStr) throws Exception
	{
		// Produces name=value pairs joined by "~~", starting loginCode=...~~transDB=... and always
		// including runMode=I. getValueFromXTRA_PARAMS is given this string when reading scope
		// values.
		String XTRA_PARAMS_SEPARATOR = "~~";
		StringBuffer xtraParamsBuff = new StringBuffer();
		try
		{
			// The bean is rebuilt from its string form, so only what that string carries reaches
			// the parameters.
			UserInfoBean userInfoBean = new UserInfoBean(userInfoStr);
			
			if (userInfoBean != null)
			{
				xtraParamsBuff.append("loginCode=").append(userInfoBean.getLoginCode()); 
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("transDB=").append(userInfoBean.getTransDB()); 
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("loginEmpCode=").append(userInfoBean.getEmpCode());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("loginSiteCode=").append(userInfoBean.getSiteCode());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("entityCode=")	.append(userInfoBean.getEntityCode());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("profileId=").append(userInfoBean.getProfileId());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("userType=").append(userInfoBean.getUserType());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("runMode=I");
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("user_lang=").append(userInfoBean.getUserLanguage());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("user_country=").append(userInfoBean.getUserCountry());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("charEnc=").append(userInfoBean.getCharEnc());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("termId=").append(userInfoBean.getRemoteHost());
				// chgTerm is cut to 15 characters and falls back to the remote host when the host
				// name is missing or empty.
				String chgTerm = userInfoBean.getRemoteHostName();
				if (chgTerm != null && chgTerm.length() > 15)
				{
					chgTerm = chgTerm.substring(0, 15);
				}
				else if (chgTerm == null || chgTerm.length() == 0)
				{
					chgTerm = userInfoBean.getRemoteHost();
				}
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("chgTerm=").append(chgTerm);
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("currentGeoPos=").append(userInfoBean.getCurrentGeoPOS());
				BaseLogger.log("3", null, null, "[E12OfflineDataComp]XTRA_PARAMS currentGeoPos :" + userInfoBean.getCurrentGeoPOS());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("currentGeoPosName=").append(userInfoBean.getCurrentGeoPOSName());
				xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR).append("geoPosAccuracy=").append(userInfoBean.getGeoPosAccuracy());
			}
			BaseLogger.log("3", null, null, "xtraParamsBuff ["+ xtraParamsBuff +"]");
		}
		catch (Exception e)
		{
		    // Any failure, such as a bean string that cannot be parsed, is only logged, and the
		    // pairs built so far are returned.
		    BaseLogger.log("0", null, null, "Exception in getXtaParam method.............[" + e.getMessage() + "]");
		}
		return xtraParamsBuff.toString();
	}
    
    /**
     * check null/empty string for provided string
     * @param String : input string
     * @return String
     */
    private String checkNull(String input)
	{
		// "null" and "undefined" are matched before trimming, so " null " comes back as "null",
		// while "NULL" and a real null give "".
		if (input==null)
			input = "";
		else if ("null".equalsIgnoreCase(input))
			input = "";
		else if ("undefined".equalsIgnoreCase(input))
			input = "";
		return input.trim();
	}
    
    /**
     * get the pop up help data using PopUpEJB.
     * @param String : filterString
     * @param String : query
     * @param String : inputStr
     * @param UserInfoBean : object of UserInfoBean
     * @param String : modName
     * @param String : fieldName
     * @return String : data
     * @exception ITMException : throws exception
     */
    private String getPophelpDataString(String filterString, String query, String inputStr, UserInfoBean userInfo, String modName, String fieldName) throws ITMException
    {
    	// The object name drops the first two characters of the popup help name ("w_cust" gives
    	// "cust"); a name of two characters or fewer gives "". Parameter values come from the user
    	// info XML, using the names listed in inputStr.
    	String retString = "";
    	try
    	{
	    BaseLogger.log("3", userInfo, null, "In getPophelpDataString");
	
	    AppConnectParm appConnect = new AppConnectParm();
	    Properties p = appConnect.getProperty();
	    new InitialContext(p);
	    
	    PopUpEJB popUp = new PopUpEJB();
	    
	    String[] paramArr = getParamValues(userInfo, inputStr);

	    // The popup list is created for the transaction database before values are requested from
	    // the same PopUpEJB instance.
	    popUp.createPopUpList(userInfo.getTransDB(), userInfo);
	    
		String objName = "";
		if(modName != null && modName.length() > 2)
		{
		    objName = modName.substring(2);
		}
		
		BaseLogger.log("3", userInfo, null, "objName : [" + objName + "]");
		
		retString = popUp.getPopUpValues( objName, "", fieldName, paramArr, userInfo.toString(), null);
	    popUp = null;
	}
		catch (RemoteException e)
		{
			e.printStackTrace();
			// Every failure, checked or not, is rewrapped in ITMException after its stack trace is
			// printed.
			throw new ITMException(e);
		}
		catch (ITMException e)
		{
			e.printStackTrace();
			throw new ITMException(e);
		}
	    catch (NamingException e)
	    {
	    	e.printStackTrace();
	    	throw new ITMException(e);
		}
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    	throw new ITMException(e);
		}

	    return retString;
    }
    
    
    /**
     * get the JSON pop up help data using PopUpEJB.
     * @param String : filterString
     * @param String : query
     * @param String : inputStr
     * @param UserInfoBean : object of UserInfoBean
     * @param String : modName
     * @param String : fieldName
     * @param Connection : connection
     * @return String : data
     * @exception ITMException : throws exception
     */
    private String getJsonPophelpDataString(String filterString, String query, String inputStr, UserInfoBean userInfo, String modName, String fieldName, Connection conn) throws ITMException
    {
    	// Mirrors getPophelpDataString but asks PopUpEJB for JSON values, passing "false" as the
    	// final argument.
    	String retString = "";
    	try
    	{
	    BaseLogger.log("3", userInfo, null, "In getJsonPophelpDataString");
	
	    AppConnectParm appConnect = new AppConnectParm();
	    Properties p = appConnect.getProperty();
	    new InitialContext(p);
	    
	    PopUpEJB popUp = new PopUpEJB();
	    
	    
	    String[] paramArr = getParamValues(userInfo, inputStr);

	    popUp.createPopUpList(userInfo.getTransDB(), userInfo);
	    

		String objName = "";
		if(modName != null && modName.length() > 2)
		{
		    objName = modName.substring(2);
		}
		
		BaseLogger.log("3", userInfo, null, "objName : [" + objName + "]");
		
		retString = popUp.getPopUpJSONValues( objName, "", fieldName, paramArr, userInfo.toString(),"false");
	    popUp = null;
	}
    	catch (ITMException e)
	{
	    e.printStackTrace();
	    throw new ITMException(e);
	}
    	catch (RemoteException e)
    	{
    		e.printStackTrace();
    		throw new ITMException(e);
		}
    	catch (NamingException e)
    	{
    		e.printStackTrace();
    		throw new ITMException(e);
		}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		throw new ITMException(e);
		}

	    return retString;
    }
    
    /**
     * @param UserInfoBean : object of UserInfoBean
     * @param String : inputStr
     * @return String []
     */
    private String[] getParamValues(UserInfoBean userInfo, String inputStr)
    {
    	// Splits inputStr on ":" and reads each name from the user info XML, so "a:b" gives a
    	// two-element array in that order. On any failure it returns null, or the array filled so
    	// far.
    	String[] paramArr = null;
    	try
    	{
	    String[] paramNames = inputStr.split(":");
	    E12GenericUtility e12Gen = new E12GenericUtility();
	    Document dom = e12Gen.parseString(userInfo.toString());
	    
	    if(paramNames != null && paramNames.length > 0)
	    {
	    	paramArr = new String[paramNames.length];
			for(int i = 0; i < paramNames.length; i++)
			{
			    String name = paramNames[i];
			    BaseLogger.log("3", userInfo, null, "Alex CurrentColumn ---[" + name + "]");
			    String value = e12Gen.getColumnValue(name, dom);
			    BaseLogger.log("3", userInfo, null, "Alex CurrentColumn ---value [" + value + "]");
			    paramArr[i] = value;
			}
			return paramArr;
	    }
	}
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
	    return paramArr;
    }
    /**
     * create the XML format data for provided parameters.
     * @param String : objName
     * @param String : userInfoStr
     * @param String : finalQuery
     * @param String : queryInput
     * @param HashMap : paramsMap
     * @param String : orderFormat
     * @param String : dataSource
     * @return String : data in XML format
     */
  private String createDataXML(String objName, String userInfoStr, String finalQuery, String queryInput, HashMap<String, String> paramsMap, String orderFormat, String dataSource) throws Exception
	{
		BaseLogger.log("0", null, null, "E12DataModelComp inside Creating xml file for objName [" + objName + "]\n finalQuery [" + finalQuery + "]\n queryInput [" + queryInput + "]\n paramsMap [" + paramsMap+"]");

		// Runs the model's SQL and renders each row as a Detail element, with an id counting from
		// 1 and one CDATA child per column, inside DocumentRoot/group0/Header0/Details. An empty
		// userInfoStr returns "" without querying.
		String fileName = null;
		Connection myCon = null;
		PreparedStatement pstmt = null;
		UserInfoBean userInfo = null;
		String returnFileData = "";
		try
		{
			if (userInfoStr != null && userInfoStr.length() > 0)
			{
				userInfo = new UserInfoBean(userInfoStr);
				
				fileName = objName + "DATA";
				int rowCount = 1;
				StringBuffer xmlStrBuffer = new StringBuffer();
				
				// The XML declaration uses the user's character encoding.
				xmlStrBuffer.append("<?xml version='1.0' encoding='" + ((userInfo != null)? userInfo.getCharEnc() : CommonConstants.ENCODING) + "'?>");
				xmlStrBuffer.append("<DocumentRoot>\n");					
				xmlStrBuffer.append("<description>Datawindow Root</description>\n");
				xmlStrBuffer.append("<group0>\n");
				xmlStrBuffer.append("<description>Group0 description</description>\n");
				xmlStrBuffer.append("<Header0>\n");
				xmlStrBuffer.append("<description>Header0 members</description>\n");
				
				BaseLogger.log("3", userInfo, null, "Executing Query...........");
				long start = System.currentTimeMillis();
				
				ConnDriver connDriver = new ConnDriver();
				String transDB = "";
				transDB = userInfo.getTransDB();
				// In-memory models ('M') query the database named by the transaction name plus
				// "_IN_MEM", opened through the two-argument getConnectDB. Other sources use the
				// transaction database.
				if("M".equalsIgnoreCase(dataSource)) {
					BaseLogger.log("3", userInfo, null, "Executing Query DREMIO..........."+dataSource);
					myCon = connDriver.getConnectDB(transDB+"_IN_MEM", true);
				}else { 
					myCon = connDriver.getConnectDB(transDB);
				}
				E12GenericUtility genericUtility = new E12GenericUtility();
				String dbDataFormat = genericUtility.getDBDateFormat();
				String applDataFormat = genericUtility.getApplDateFormat();
				genericUtility.getDBDateTimeFormat();
				genericUtility.getApplDateTimeFormat();
				
				BaseLogger.log("3", userInfo, null, "E12DataModelComponent : createXML : Final Query :\n queryInput[" + queryInput + "] >>" + finalQuery);
				// Parameters are spliced into the SQL text as literals rather than bound. The
				// query is split on "?" and each built value is placed between the pieces, so
				// SELECT * FROM T WHERE A = ? AND B = ? with values 'X' and 'Y' becomes SELECT *
				// FROM T WHERE A = 'X' AND B = 'Y'.
				if(queryInput != null && queryInput.trim().length() > 0)
				{
					HashMap<Integer, String> finalParamMap = updateWhereClause(finalQuery, queryInput, userInfo, paramsMap, dataSource);
					BaseLogger.log("3", userInfo, null, "E12DataModelComponent : After updateWhereClause : Final Query :\n" + finalQuery);
					String[] sqlPart =  finalQuery.split("\\?");
					StringBuffer queryBuffer = new StringBuffer();
					int sqlPartIdx = 0;
					
					BaseLogger.log("3", userInfo, null, "Executing Query :" + finalParamMap);
					Map.Entry<Integer, String> finalParamEntry;
					String finalParamValue;
					for (Iterator iterator = finalParamMap.entrySet().iterator(); iterator.hasNext();)
					{
						finalParamEntry = (Map.Entry) iterator.next();
						finalParamValue = finalParamEntry.getValue();
						
						// More values than "?" marks runs past the pieces array and fails the
						// call.
						queryBuffer.append(sqlPart[sqlPartIdx]);
						queryBuffer.append(finalParamValue);
						
						sqlPartIdx++;
					}
					// split drops a trailing empty piece, so a query ending in "?" has no piece
					// left after the last value; the resulting index error is caught and only
					// logged.
					try {
						queryBuffer.append(sqlPart[sqlPartIdx]);
					} catch(Exception e) {
						BaseLogger.log("0", userInfo, null, "no data for sqlPart :" + sqlPartIdx);
					}
					BaseLogger.log("3", userInfo, null, queryBuffer);
					finalQuery = queryBuffer.toString();
				}
				else
				{
					BaseLogger.log("3", userInfo, null, "No change in finalQuery...");
				}
				BaseLogger.log("3", userInfo, null, " finalQuery ["+finalQuery+"]");
				pstmt = myCon.prepareStatement(finalQuery);
				ResultSet rs = pstmt.executeQuery();
				BaseLogger.log("3", userInfo, null, "Executed Query in for createDataXML ["+(System.currentTimeMillis() - start)+"ms]");
				ResultSetMetaData rsmd = rs.getMetaData();
				int numberOfColumns = rsmd.getColumnCount();
					
				xmlStrBuffer.append("<Details>\n");
				
				while(rs.next())
				{
					xmlStrBuffer.append("<Detail id='" + rowCount +"' >\n");
						
					String columnName;
					String columnValue;
						
					for (int colCount = 1; colCount <= numberOfColumns; colCount++)
					{
						columnValue = "";
						columnName = rsmd.getColumnName(colCount);
						// DATE and TIMESTAMP columns are converted from the DB format to the
						// application format. A null DATE or a null of any other non-timestamp
						// type is written as the text null inside CDATA, while a null TIMESTAMP
						// gives an empty element.
						if(rsmd.getColumnType(colCount) == Types.DATE)
						{
							java.sql.Date currDate=rs.getDate(colCount);
							columnValue = currDate != null ? genericUtility.getValidDateString(currDate.toString(), dbDataFormat, applDataFormat) : null;
						}
						else if(rsmd.getColumnType(colCount) == Types.TIMESTAMP)
						{
							Timestamp currDate=rs.getTimestamp(colCount);
							if (currDate != null)
								 columnValue = genericUtility.getValidDateTimeString(currDate.toString(), dbDataFormat, applDataFormat);
						}
						else
						{
						    columnValue = rs.getString(colCount);
						}
						xmlStrBuffer.append("<").append(columnName).append("><![CDATA[").append(columnValue).append("]]></").append(columnName).append(">\n");
						BaseLogger.log("3", userInfo, null, "colCount[" + colCount +"]columnName[" + columnName + "]columnValue[" + columnValue +"]");
					}
	                rowCount++;
					xmlStrBuffer.append("</Detail>\n");
				}
					
				xmlStrBuffer.append("</Details>\n");
				// Closed in the body on success; the nulls stop the finally block from closing
				// them twice.
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				myCon.close();
				myCon = null;
				
				xmlStrBuffer.append("</Header0>\n");
				xmlStrBuffer.append("</group0>\n");
				xmlStrBuffer.append("</DocumentRoot>\n");
					
				returnFileData  = xmlStrBuffer.toString();
				
				BaseLogger.log("3", userInfo, null, "Xml built in ["+(System.currentTimeMillis() - start)+"ms]\n returnFileData >>>" + returnFileData);
			}
			else
			{
				BaseLogger.log("3", userInfo, null, "E12DataModelComponent for createDataXML :createXML ==> USER_INFO is NULL");
			}
		}
		catch (Exception e)
		{
		    BaseLogger.log("0", userInfo, null, "Exception :E12DataModelComponent :createXML ==>\n");
			e.printStackTrace();
			// The exception is rethrown unwrapped; the caller's catch turns it into an error
			// result.
			throw e;
		}
		finally
		{
			try {
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				if(myCon != null)
				{
					myCon.close();
					myCon = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		return returnFileData;
	}
  /**
   * create the JSON format data for provided parameters.
   * @param String : objName
   * @param String : userInfoStr
   * @param String : finalQuery
   * @param String : queryInput
   * @param HashMap : paramsMap
   * @param String : columnOrder
   * @param String : dataSource
   * @return String : data in JSON format
   */
  private String createDataJSON(String objName, String userInfoStr, String finalQuery, String queryInput, HashMap<String, String> paramsMap, String columnOrder, String dataSource) throws Exception
	{
		BaseLogger.log("2", null, null, "E12DataModelComp inside Creating xml file for objName [" + objName + "]\n finalQuery [" + finalQuery + "]\n queryInput [" + queryInput + "]\n paramsMap [" + paramsMap+"]");

		// Runs the model's SQL exactly as createDataXML does and returns a JSON array with one
		// object per row. An empty userInfoStr returns "".
		String fileName = null;
		Connection myCon = null;
		PreparedStatement pstmt = null;
		UserInfoBean userInfo = null;
		String returnFileData = "";
		try
		{
			if (userInfoStr != null && userInfoStr.length() > 0)
			{
				userInfo = new UserInfoBean(userInfoStr);
				
				fileName = objName + "DATA";
				JSONArray jsonArray = new JSONArray();
					
				BaseLogger.log("3", userInfo, null, "Executing Query...........");
				long start = System.currentTimeMillis();
					
				ConnDriver connDriver = new ConnDriver();
				String transDB = "";
				transDB = userInfo.getTransDB();
				if("M".equalsIgnoreCase(dataSource)) {
					BaseLogger.log("3", userInfo, null, "Executing Query DREMIO..........."+dataSource);
					myCon = connDriver.getConnectDB(transDB+"_IN_MEM", true);
				}else { 
					myCon = connDriver.getConnectDB(transDB);
				}
				E12GenericUtility genericUtility = new E12GenericUtility();
				String dbDataFormat = genericUtility.getDBDateFormat();
				String applDataFormat = genericUtility.getApplDateFormat();
				genericUtility.getDBDateTimeFormat();
				genericUtility.getApplDateTimeFormat();
				
				BaseLogger.log("3", userInfo, null, "E12DataModelComponent : createXML : Final Query :\n queryInput[" + queryInput + "] >>" + finalQuery);
				if(queryInput != null && queryInput.trim().length() > 0)
				{
					HashMap<Integer, String> finalParamMap = updateWhereClause(finalQuery, queryInput, userInfo, paramsMap, dataSource);
					BaseLogger.log("3", userInfo, null, "E12DataModelComponent : After updateWhereClause : Final Query :\n" + finalQuery);
					String[] sqlPart =  finalQuery.split("\\?");
					StringBuffer queryBuffer = new StringBuffer();
					int sqlPartIdx = 0;
					
					BaseLogger.log("3", userInfo, null, "Executing Query :" + finalParamMap);
					Map.Entry<Integer, String> finalParamEntry;
					String finalParamValue;
					for (Iterator iterator = finalParamMap.entrySet().iterator(); iterator.hasNext();)
					{
						finalParamEntry = (Map.Entry) iterator.next();
						finalParamValue = finalParamEntry.getValue();
						
						queryBuffer.append(sqlPart[sqlPartIdx]);
						queryBuffer.append(finalParamValue);
						
						sqlPartIdx++;
					}
					try {
						queryBuffer.append(sqlPart[sqlPartIdx]);
					} catch(Exception e) {
						BaseLogger.log("0", userInfo, null, "no data for sqlPart :" + sqlPartIdx);
					}
					BaseLogger.log("3", userInfo, null, queryBuffer);
					finalQuery = queryBuffer.toString();
				}
				else
				{
					BaseLogger.log("3", userInfo, null, "No change in finalQuery...");
				}
				BaseLogger.log("3", userInfo, null, " finalQuery ["+finalQuery+"]");
				pstmt = myCon.prepareStatement(finalQuery);
				ResultSet rs = pstmt.executeQuery();
				BaseLogger.log("3", userInfo, null, "Executed Query in [" + (System.currentTimeMillis() - start) +"ms]");
				ResultSetMetaData rsmd = rs.getMetaData();
				int numberOfColumns = rsmd.getColumnCount();
					
				while(rs.next())
				{
					JSONObject jsonObject = new JSONObject();
					Map<String, Object> rowDataMap = new LinkedHashMap<String, Object>();
					
					// columnOrder "0" builds the row in a TreeMap sorted by column name, and "1"
					// in a reverse-sorted TreeMap. Any other value keeps the query's column order
					// in the LinkedHashMap before the row becomes a JSONObject.
					if(columnOrder != null) 
					{
						if(columnOrder.trim().equalsIgnoreCase("0")) 
						{
							rowDataMap = new TreeMap<>();
						}else if(columnOrder.trim().equalsIgnoreCase("1")) 
						{
							rowDataMap = new TreeMap<String, Object>(Collections.reverseOrder());
						}
					}
					
						
					String columnName;
					String columnValue;
						
					for (int colCount = 1; colCount <= numberOfColumns; colCount++)
					{
						columnValue = "";
						JSONObject columnJsonObj = null;
						columnName = rsmd.getColumnName(colCount);
						if(rsmd.getColumnType(colCount) == Types.DATE)
						{
							java.sql.Date currDate=rs.getDate(colCount);
							columnValue = currDate != null ? genericUtility.getValidDateString(currDate.toString(), dbDataFormat, applDataFormat) : null;
						}
						else if(rsmd.getColumnType(colCount) == Types.TIMESTAMP)
						{
							Timestamp currDate=rs.getTimestamp(colCount);
							if (currDate != null)
								 columnValue = genericUtility.getValidDateTimeString(currDate.toString(), dbDataFormat, applDataFormat);
						}
						// BLOB columns are not read and stay empty
						else if (rsmd.getColumnType(colCount) != Types.BLOB)
						{
						    columnValue = rs.getString(colCount);
						}
						// A null DATE, or a null of any non-timestamp, non-BLOB type, is left out
						// of the row; a null TIMESTAMP and every BLOB column stay "" and are kept.
						try 
						{
							if(columnValue != null) {
								// Arrays and plain text fail to parse as an object and stay
								// strings; the parse failure is ignored.
								columnJsonObj = new JSONObject(columnValue);
							}
						}catch(JSONException e) {
							
						}
						// Values holding a JSON object are stored as nested objects
						if(columnJsonObj!=null) {
							rowDataMap.put(columnName, columnJsonObj);
						}
						else if(columnValue!=null) 
						{
							rowDataMap.put(columnName, columnValue);
						}
					}
					// The row map is copied into a JSONObject, so columns skipped above are absent
					// from the output.
					jsonObject = new JSONObject(rowDataMap);
					jsonArray.put(jsonObject);
				}
					
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				myCon.close();
				myCon = null;
				
				returnFileData  = jsonArray.toString();
				
				BaseLogger.log("3", userInfo, null, "JSON built in ["+(System.currentTimeMillis() - start)+"ms]\n returnFileData >>>" + returnFileData);
			}
			else
			{
				BaseLogger.log("3", userInfo, null, "E12DataModelComponent :createXML ==> USER_INFO is NULL");
			}
		}
		catch (Exception e)
		{
		    BaseLogger.log("0", userInfo, null, "Exception :E12DataModelComponent :createXML ==>\n");
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try {
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				if(myCon != null)
				{
					myCon.close();
					myCon = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		return returnFileData;
	}
 
  /**
   * update the where caluse for provided parameters.
   * @param String : finalSqlString
   * @param String : queryInput
   * @param UserInfoBean : object of UserInfoBean
   * @param HashMap : paramsMap
   * @param String : dataSource
   * @return  HashMap<Integer, String>
   * @see ibase.utility.UserInfoBean
   */
	private HashMap<Integer, String> updateWhereClause(String finalSqlString, String queryInput, UserInfoBean userInfo, HashMap<String, String> paramsMap, String dataSource) throws Exception
	{
		BaseLogger.log("2", userInfo, null, "Inside update where clause for updateWhereClause queryInput[" + queryInput + "] paramsMap[" + paramsMap + "]");
		
		E12GenericUtility e12Utility = new E12GenericUtility();
		
		// Maps 1, 2, 3 and so on to the literal for each comma-separated name in queryInput, in
		// order. createDataXML and createDataJSON splice these literals into the "?" marks.
		HashMap<Integer, String> finalParamList = new HashMap<Integer, String>();
		
		String applDateFormat = e12Utility.getApplDateFormat();
		String dbDateFormat = e12Utility.getDBDateFormat();
		
		if(queryInput != null && queryInput.trim().length() > 0)
		{
			try 
			{
				// The user info XML is parsed once and reused for every fallback lookup.
				Document dom = e12Utility.parseString(userInfo.toString());
				
				String[] qParams = queryInput.split(",");
				
				int count = 1;
				String qParam;
				String qParamValue;
				for(String para : qParams)
				{
					qParam = para;
					BaseLogger.log("3", userInfo, null, "qParam before for updateWhereClause::::::["+qParam + "] count ["+count+"]");
					// Only the text after the last ":" names the parameter, so "x:site" looks up
					// "site".
					qParam = qParam.substring(qParam.lastIndexOf(":") + 1);
					qParamValue = paramsMap.get(qParam);
					
					BaseLogger.log("3", userInfo, null, "qParam for updateWhereClause [" + qParam + "]" + "qParamValue for updateWhereClause [" + qParamValue +"]");
					
					// Scope parameters take precedence; a missing or blank one is read from the
					// user info XML under the same name.
					if(qParamValue == null || qParamValue.trim().length() == 0)
					{
						qParamValue = e12Utility.getColumnValue(qParam, dom);
					}
					BaseLogger.log("3", userInfo, null, "param value for elase part qParamValue "+ qParamValue);
					
					// A value carrying the ~SITE_CODE~ marker has it removed and is quoted as one
					// literal, even if it contains commas.
					if(qParamValue != null && qParamValue.indexOf("~SITE_CODE~") > -1) {
						BaseLogger.log("3", userInfo, null, "param value for elase part date site");
						qParamValue = qParamValue.replace("~SITE_CODE~", "");
						BaseLogger.log("3", userInfo, null, "param value for elase part date site "+ qParamValue);
						qParamValue = quoteLiteral(qParamValue);
					} else if(qParamValue != null && qParamValue.indexOf(",") > 0) {
						// A comma after the first character splits the value into a list, so S1,S2
						// becomes 'S1','S2'. A value starting with a comma is not split.
						String[] valArr = qParamValue.split(",");
						BaseLogger.log("3", userInfo, null, "Inside qParamValue valArr for updateWhereClause "+ valArr);
						StringBuffer strBuff = new StringBuffer();
						for(String value: valArr) {
							BaseLogger.log("3", userInfo, null, "Inside for valArr for updateWhereClause "+ value +"");
							strBuff.append(quoteLiteral(value)).append(",");
							BaseLogger.log("3", userInfo, null, "Inside for strBuff for updateWhereClause "+ strBuff);
							
						}
						qParamValue = strBuff.toString();
						BaseLogger.log("3", userInfo, null, "Inside for after for updateWhereClause "+ qParamValue);
						qParamValue = qParamValue.substring(0,qParamValue.lastIndexOf(","));
					} else if(qParam != null && qParam.toUpperCase().indexOf("DATE") != -1) {
						// Names containing DATE, in any case, get a date literal. An empty value
						// means today in the application format, converted to the DB format;
						// in-memory sources take a plain quoted string, others TO_DATE with the DB
						// format.
						if(qParamValue == null || qParamValue.length() ==0 ) {
							BaseLogger.log("3", userInfo, null, "Inside null date");
							SimpleDateFormat sdf = new SimpleDateFormat(e12Utility.getApplDateFormat());
							qParamValue = sdf.format(new Date());
							
						}
						
						BaseLogger.log("3", userInfo, null, "param value for date "+ qParamValue);
						String dbDateStr = e12Utility.getValidDateString(qParamValue, applDateFormat, dbDateFormat);
						BaseLogger.log("3", userInfo, null, "param value for dbDateStr for updateWhereClause"+ dbDateStr);
						if("M".equalsIgnoreCase(dataSource)) {
							qParamValue = quoteLiteral(dbDateStr);
						}else {
							qParamValue = "TO_DATE(" + quoteLiteral(dbDateStr) + ",'" + dbDateFormat +"')";
						}
						BaseLogger.log("3", userInfo, null, "final dateFormat for===> "+ qParamValue);
					}
					
					else
					{
						
						BaseLogger.log("3", userInfo, null, "param value for elase part date ");
						// Everything else is quoted; a null value becomes the quoted text 'null'.
						qParamValue = quoteLiteral(qParamValue);
					}
					
					finalParamList.put(count, qParamValue);
					BaseLogger.log("3", userInfo, null, "Inside finalParamList befor 2 for updateWhereClause"+ finalParamList);
					count++;
				}
			}
			catch (ITMException e)
			{
				// An ITMException from the XML lookup is only printed, so the returned map may
				// hold fewer entries than queryInput names.
				e.printStackTrace();
			}
		}
		BaseLogger.log("2", userInfo, null, "inside final param list return for updateWhereClause "+ finalParamList);
		return finalParamList;
	}
	
	/**
	 * Build a SQL string literal, doubling embedded single quotes.
	 * @param String : value
	 * @return String : quoted literal
	 */
	private String quoteLiteral(String value)
	{
		// Doubling single quotes keeps a value inside one literal, so it's becomes 'it''s'. A null
		// value gives null in quotes.
		return "'" + (value == null ? null : value.replace("'", "''")) + "'";
	}
	
	/**
     * Calculate the expirary date for provided validity days.
     * @param String : days
     * @return String : date time value
     * @see java.lang.Exception
     */
	private String calculateExpiraryDate(String days) {
		// Returns today plus the given number of days in the application date format, so "7" gives
		// the date a week from today. Empty, "0" and non-numeric input give "", and negative days
		// give a past date.
		String returnDate = "";
		
		try
		{
			days = checkNull(days);
			int validDays = 0;
			if(days.length() > 0)
			{
				validDays = Integer.parseInt(days);
			}
			
			if(validDays != 0)
			{
				E12GenericUtility genericUtility = new E12GenericUtility(); 
			    SimpleDateFormat sdfFormat = new SimpleDateFormat(genericUtility.getApplDateFormat());
			    Date date = Calendar.getInstance().getTime();
			    String currDate = sdfFormat.format(date);
			    BaseLogger.log("3", null, null, "While calculate expirary date currDate ["  + currDate +"]");
				
			    Calendar c = Calendar.getInstance();
			    
			    try {
					// Formatting and parsing back drops any time of day the application format
					// does not carry, before the days are added.
					c.setTime(sdfFormat.parse(currDate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			    
			    c.add(Calendar.DATE, validDays);
			    
			    returnDate = sdfFormat.format(c.getTime());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		return returnDate;
	}
	
    /**
    * Find dirty data model file and send the notification.
    * @param String : objName
    * @param String : datastring
    * @param int : nooforms
    * @param UserInfoBean : object of userInfoBean
    * @see ibase.utility.UserInfoBean
    */
    @Override
    public void findDirtyDataModels(String inputObjName, String dataString, int noOfForms, UserInfoBean userInfo) throws ITMException
	{
			// Every failure, including opening the connection, is logged and swallowed, so callers
			// never receive an exception from here.
			try
	        {
	    	BaseLogger.log("2", userInfo, null, "inside find dirty data model --inputObjname ["+inputObjName+"] and no of forms [" + noOfForms+"]");
	    	ConnDriver connDriver = new ConnDriver();
	    	try (
	            Connection conn = connDriver.getConnectDB(userInfo.getTransDB());) {
	    		
	    		E12GenericUtility e12Gen = new E12GenericUtility();
	    		String applDateFormat = e12Gen.getApplDateFormat();
	    		String userCode = userInfo.getLoginCode();
	    	
    			// Keyed by model name, so a model linked more than once keeps the scope value from
    			// its last row.
    			HashMap<String, String> dirtyModelMap = new HashMap<String, String>();
    			// scope name and current value
    			HashMap<String, String> fieldMap = scopeFieldMap(dataString);
    			
    			BaseLogger.log("3", userInfo, null, "Current field data map is fieldMap ["+ fieldMap +"]");
    			
    			// DATA_MODEL_INPUT ties a model to the objects whose saves affect it; this reads
    			// the models tied to the saved object.
    			String selectSql = "SELECT dm.DATA_MODEL, dm.SCOPE_NAME FROM DATA_MODEL dm INNER JOIN DATA_MODEL_INPUT di ON dm.DATA_MODEL = di.DATA_MODEL AND di.OBJ_NAME = ?";
    			try(PreparedStatement pstmt = conn.prepareStatement(selectSql);
	    			) {
					pstmt.setString(1, inputObjName);
	    			
	    			try(ResultSet rs = pstmt.executeQuery();) {
	    				while(rs.next())
	    				{
	    					String dataModelName = checkNull(rs.getString("DATA_MODEL"));
		    				String scopeName = checkNull(rs.getString("SCOPE_NAME"));
		    				String currentScopeValue = "";
		    				BaseLogger.log("3", userInfo, null, "Curent dtaModel name [" + dataModelName +"] scopeName ["+scopeName +"]");
		    				if(scopeName.length() > 0 && fieldMap.containsKey(scopeName)) {
		    					currentScopeValue = checkNull(fieldMap.get(scopeName));
		    				}
		    				
		    				if(dataModelName.length() > 0)
		    				{
		    					String value = "";
		    					// A model without a scope name maps to "", so checkModelExists
		    					// treats every downloader as affected. A scope name missing from
		    					// the form data also gives "", with the same effect.
		    					if(scopeName.length() > 0) {
		    						value = currentScopeValue;
		    					}
		    					dirtyModelMap.put(dataModelName, value);
		    				}
	    				}
	    				for(Map.Entry<String, String> entry : dirtyModelMap.entrySet()) {
	   					 String model = entry.getKey();
	   					 String scopeValue = entry.getValue();
	   					 
	   					 checkModelExists(conn, model, scopeValue, userInfo);
	   				 }
	    			}
    			}
	        }
			catch(Exception e)
	        {
	    		BaseLogger.log("0", userInfo, null, "Exception in findDirtyDatModels try with resource:[" + e + "]");
	        }
	    }
    	catch(Exception e)
        {
            e.printStackTrace();
        }
	}
	
    /**
     * Check the model exists or not for provided data model name.
     * @param String : dataModelName
     * @param String : currentScopeValue
     * @param UserInfoBean : object of userInfoBean
     * @exception ITMException : throws exception
     * @see ibase.utility.UserInfoBean
     */
	private void checkModelExists(Connection conn, String dataModelName, String currentScopeValue, UserInfoBean userInfo) throws ITMException
	{
		// Marks this model dirty for every user whose download matches the changed scope and is
		// still clean, commits each update, and then sends one push notification listing those
		// users. Users already marked 'T' are neither updated nor notified again.
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		E12GenericUtility genericUtility = new E12GenericUtility(); 
		
		ArrayList<String> dirtyUserList = new ArrayList<String>();
		
		try
		{
		    SimpleDateFormat sdfFormat = new SimpleDateFormat(genericUtility.getApplDateFormat());
		    Date date = Calendar.getInstance().getTime();
		    String currDate = sdfFormat.format(date);
			BaseLogger.log("3", userInfo, null, "***** insie check model exists --- model name ["+dataModelName+"] currentScopeValue ["+currentScopeValue +"]");
           
		    
		    String selectSql = "SELECT * FROM DATA_MODEL_USER WHERE DATA_MODEL = ? ";
		    
		    pstmt = conn.prepareStatement(selectSql);
		    pstmt.setString(1, dataModelName);
		    rs = pstmt.executeQuery();
		    while(rs.next())
		    {
		        String scopeValue =  checkNull(rs.getString("SCOPE_KEY"));
		        String userCode = checkNull(rs.getString("USER_CODE"));
		        String isDirty = checkNull(rs.getString("IS_DIRTY"));
		        
		        boolean isFound = false;
		        
		        // the key is the scope's value, or name=value when the download took it from the scope parameters;
		        // a change that does not carry the scope's value counts for every user
		        if(scopeValue != null && scopeValue.length() > 0 && !scopeValue.equalsIgnoreCase("none") && currentScopeValue.length() > 0)
		        {
		            // A stored key "site=S1" is compared as "S1". A key without "=", such as "S1",
		            // is compared whole, because indexOf gives -1.
		            if(scopeValue.substring(scopeValue.indexOf("=") + 1).equals(currentScopeValue))
		            {
		                isFound = true;
		            }
		            else
		            {
		                isFound = false;
		            }
		        }
		        else
		        {
		            isFound = true;
		        }
		        
		        BaseLogger.log("3", userInfo, null, "******** isFound ["+ isFound +"] isDirty ["+isDirty+"] userCode ["+userCode+"] scopeValue ["+scopeValue+"]");
		        	if(isFound && "F".equalsIgnoreCase(isDirty) ) {
			                // The update is keyed by model and user only, matching the single row
			                // per pair that updateDataModelUser keeps.
			                String updateQuery = "UPDATE DATA_MODEL_USER SET IS_DIRTY = ?, IS_DIRTY_ON = ? WHERE DATA_MODEL = ? AND USER_CODE = ?";
			                
			                PreparedStatement pst = conn.prepareStatement(updateQuery);
			                pst.setString(1, "T");
			                pst.setTimestamp(2,  Timestamp.valueOf(genericUtility.getValidDateTimeString(currDate, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat()) ));
			                pst.setString(3, dataModelName);
			                pst.setString(4, userCode);
			                
			                int updateCound = pst.executeUpdate();
			                BaseLogger.log("3", userInfo, null, " ***** update count is ["+ updateCound +"]");
			                if(updateCound > 0)
			                {
			                    conn.commit();
			                }
		                
			                // The user is collected whether or not the update changed a row.
			                dirtyUserList.add(userCode);
			                
			             	if(pst != null)
			                {
			                    pst.close();
			                    pst = null;
			                }
		        }
		   
		    }
		    // Closed in the body after the loop; the nulls keep the finally block from closing
		    // them again.
		    pstmt.close();
		    pstmt = null;
		    rs.close();
		    rs = null;
		    BaseLogger.log("3", userInfo, null, "Alex data model exists for curent user send notification isExists dirtyUserList [" + dirtyUserList +"]");
		    if(!dirtyUserList.isEmpty())
		    {
		        BaseLogger.log("3", userInfo, null, "Alex data model found for *********************** sending notification for model is dataModelName [" + dataModelName + "]");
		        
		        AppConnectParm appConnect = new AppConnectParm();
			    Properties p = appConnect.getProperty();
			    new InitialContext(p);
			    
			    PublishPushNotificationEJB pushNotificationObj = new PublishPushNotificationEJB();
			    
			    // All collected users share one notification built from the model name and sent
			    // under the caller's login.
			    String message = "Data for data model " + dataModelName + " is changed. Do you want to update ? ";
			    
			    pushNotificationObj.invockPushNotification(message, "", "D", "", dirtyUserList, dataModelName, "", "", userInfo.getLoginCode(), 0, "S", "2", userInfo);
			    dirtyUserList.clear();
		    }
		}
		catch (SQLException se)
		{
			se.printStackTrace();
			throw new ITMException(se);
		}
		catch (Exception e)
		{
		    // Other failures, such as the notification call, are only printed; SQL errors are
		    // rethrown as ITMException.
		    e.printStackTrace();
		}
		finally
		{
			try
			{
			    if(rs != null)
			    {
			    	rs.close();
			    	rs = null;
			    }
			    
			    if(pstmt != null)
			    {
			    	pstmt.close();
			    	pstmt = null;
			    }
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				throw new ITMException(e);
			}
		}
		
	}
	
	 /**
     * get the current scope field data from the xml string.
     * @param String : dataString
     * @return HashMap : scope name and data
     */
	
	private HashMap<String, String> scopeFieldMap(String dataString)
	{
		// Collects each child of every Detail1 element by node name, paired with its first child's
		// text, so <Detail1><site>S1</site></Detail1> gives site=S1. Later Detail1 blocks
		// overwrite earlier names, whitespace text nodes are stored under "#text", and a parse
		// failure leaves the map as far as it got.
		HashMap<String, String> fieldMap = new HashMap<String, String>();
		try
		{
			E12GenericUtility e12Gen = new E12GenericUtility();
			
			// Empty input returns an empty map without parsing.
			if(!"".equalsIgnoreCase(dataString))
			{
				
				Document dom = e12Gen.parseString(dataString);
				NodeList detailList = dom.getElementsByTagName("Detail1");
				if(detailList != null)
				{
					int detailLen = detailList.getLength();
					for(int i=0; i< detailLen; i++)
					{
						Node detailNode = detailList.item(i);
						if(detailNode != null)
						{
							NodeList childList = detailNode.getChildNodes();
							for(int j=0; j< childList.getLength(); j++)
							{
								Node childNode = childList.item(j);
								String nodeName = checkNull(childNode.getNodeName());
								
								String nodeValue = "";
								if(childNode.getFirstChild() != null)
								{
									nodeValue = checkNull(childNode.getFirstChild().getNodeValue());
								}
								
								fieldMap.put(nodeName, nodeValue);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return fieldMap;
	}
	
	/**
     * @param String : successResponse
     * @param String : status 
     * @param String : returnType
     * @return String : message
     */
	private String getResponseMessage(String successResponse, String status, String returnType) {
		// JSON gives an object with message and status, and XML gives
		// <Root><message>...</message><status>...</status></Root> with CDATA values. Any other
		// type, including null, gives "".
		if("JSON".equalsIgnoreCase(returnType)) {
			JSONObject respMessage = new JSONObject();
			try {
				respMessage.put("message", successResponse);
				respMessage.put("status", status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return respMessage.toString();
		}else if("XML".equalsIgnoreCase(returnType)) {
			StringBuilder respMessage = new StringBuilder();
			respMessage.append("<Root>");
			respMessage.append("<message>").append("<![CDATA[").append(successResponse).append("]]></message>");
			respMessage.append("<status>").append("<![CDATA[").append(status).append("]]></status>");
			respMessage.append("</Root>");
			return respMessage.toString();
		}
		return "";
	}
}
