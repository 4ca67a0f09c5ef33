package ibase.webitm.ejb;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

import ibase.ai.entityid.DocumentProcessTrail;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * The documents of the content library as their extraction sees them (DOC_CONTENTS): the file, the
 * overview, the extracted data, the status and the process trail. A document's file is kept at
 * JBOSSHOME/documents/<transDB>/<DOC_ID>/<DOC_NAME>.
 */
public class DocumentHandlerWrapperEJB
{
	private UserInfoBean userInfo = null;

	public void setUserInfo(UserInfoBean userInfo)
	{
		this.userInfo = userInfo;
	}

	/**
	 * "" when the entity of a document may be used; for a customer (entity type C) not in CUSTOMER,
	 * the error of INVENTCODE.
	 */
	public String validateCustomerDetails(String entType, String entCode, UserInfoBean userInfo) throws ITMException
	{
		if (!"C".equalsIgnoreCase(entType) || entCode.isEmpty())
		{
			return "";
		}
		JSONObject customer = getRow("SELECT CUST_CODE FROM CUSTOMER WHERE CUST_CODE = ?", entCode, userInfo.getTransDB());
		return customer.length() > 0 ? "" : new E12GenericUtility().getErrorString("ent_code", "INVENTCODE", userInfo.getLoginCode());
	}

	/**
	 * The full path of a document's file.
	 */
	public String getDocumentFile(String docId, String transDB) throws ITMException
	{
		String docName = getRow("SELECT DOC_NAME FROM DOC_CONTENTS WHERE DOC_ID = ?", docId, transDB).optString("doc_name");
		return String.join(File.separator, CommonConstants.JBOSSHOME, "documents", transDB, docId, docName);
	}

	/**
	 * A document's name, type and pages as JSON: {"doc_id","doc_name","doc_type","doc_pages"}.
	 */
	public String getDocContentDetails(String docId, UserInfoBean userInfo) throws ITMException
	{
		return getRow("SELECT DOC_ID, DOC_NAME, DOC_TYPE, DOC_PAGES FROM DOC_CONTENTS WHERE DOC_ID = ?", docId, userInfo.getTransDB()).toString();
	}

	/**
	 * The first row of a query of one parameter as {column in lower case: value}; {} for none.
	 */
	private JSONObject getRow(String sql, String param, String transDB) throws ITMException
	{
		JSONObject row = new JSONObject();
		try (Connection conn = new ConnDriver().getConnectDB(transDB);
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			pstmt.setString(1, param);
			try (ResultSet rs = pstmt.executeQuery())
			{
				if (rs.next())
				{
					for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++)
					{
						row.put(rs.getMetaData().getColumnLabel(col).toLowerCase(), E12GenericUtility.checkNull(rs.getString(col)));
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		return row;
	}

	public int updateOverviewData(String docId, String overviewJson, UserInfoBean userInfo) throws ITMException
	{
		return updateDocContents("OVERVIEW_DATA", docId, overviewJson, userInfo);
	}

	public int updateExtractedData(String docId, String data, UserInfoBean userInfo) throws ITMException
	{
		return updateDocContents("EXTRACTED_DATA", docId, data, userInfo);
	}

	/**
	 * I (in process), C (completed) or E (error).
	 */
	public int updateProcessStatus(String docId, String status, UserInfoBean userInfo) throws ITMException
	{
		return updateDocContents("PROC_STATUS", docId, status, userInfo);
	}

	/**
	 * Stores each step of a trail JSON ({step: {PROC_MTD, RESPONSE_DATA, REQUEST_PARAM, ERROR_INFO}})
	 * in DOC_PROCESS_TRAIL; a step that is not an object is left out.
	 */
	public int saveDocProcessTrail(String docId, String trailJson, UserInfoBean userInfo) throws ITMException
	{
		int count = 0;
		JSONObject trail = new JSONObject(trailJson);
		for (String step : trail.keySet())
		{
			JSONObject entry = trail.optJSONObject(step);
			if (entry != null)
			{
				count += new DocumentProcessTrail().insertIntoDocProcTrail(docId, entry.optString("PROC_MTD"), step, entry.optString("RESPONSE_DATA"), entry.optString("REQUEST_PARAM"), entry.optString("ERROR_INFO"), userInfo);
			}
		}
		return count;
	}

	private int updateDocContents(String column, String docId, String value, UserInfoBean userInfo) throws ITMException
	{
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			PreparedStatement pstmt = conn.prepareStatement("UPDATE DOC_CONTENTS SET " + column + " = ? WHERE DOC_ID = ?"))
		{
			pstmt.setString(1, value);
			pstmt.setString(2, docId);
			int count = pstmt.executeUpdate();
			conn.commit();
			return count;
		}
		catch (Exception e)
		{
			BaseLogger.log("0", userInfo, null, "DocumentHandlerWrapperEJB.updateDocContents() [" + column + "] : " + e);
			throw new ITMException(e);
		}
	}
}
