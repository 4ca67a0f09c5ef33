/*
 * Answers the pending workflow tasks of one transaction as JSON {"status", "results"}. The appId
 * claim of the header token finds the application and its shared key, and validateJWT checks the
 * token with that key. A rejected token yields status "error" with the reason as results. A valid
 * token leads to a query of USER_TASKS rows with STATUS 'P', ordered by TASK_ID, returned as an
 * array under status "success".
 */
package ibase.webitm.utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import ibase.bean.ExtAuthApplicationBean;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.utility.CryptographyUtil;
import ibase.utility.E12GenericUtility;

/**
 * The pending workflow tasks (USER_TASKS) of one transaction, for a caller whose TOKEN_ID is a
 * valid JWT of its application.
 */
public class UserTasksServiceUtility
{
	public String getUserTasksService(String refSer, String refId, HttpServletRequest request, String tokenIdFromHeader) throws BaseException
	{
		JSONObject resultJson = new JSONObject();
		try
		{
			RestAPIServiceUtility restapiserviceutility = new RestAPIServiceUtility();
			// The claims are read before the signature is checked, and appId serves only to find
			// the key that checks them.
			String appId = CryptographyUtil.getJWTClaims(tokenIdFromHeader).get("appId");
			ExtAuthApplicationBean applicationBean = restapiserviceutility.getCommonDBAccess().getExtAuthApplicationInfo(appId);
			String result = restapiserviceutility.validateJWT(tokenIdFromHeader, appId, applicationBean.getSharedKey());
			// A refused token is answered normally with status "error"; no exception is raised.
			if (!"valid".equals(result))
			{
				resultJson.put("status", "error");
				resultJson.put("results", result);
				return resultJson.toString();
			}
			JSONArray tasks = new JSONArray();
			try (Connection conn = new ConnDriver().getConnectDB("Driver");
				PreparedStatement pstmt = conn.prepareStatement("SELECT TASK_ID, USER_ID, TASK_DESCR FROM USER_TASKS WHERE REF_SER = ? AND REF_ID = ? AND STATUS = 'P' ORDER BY TASK_ID"))
			{
				// A null refSer or refId is passed through checkNull before binding.
				pstmt.setString(1, E12GenericUtility.checkNull(refSer));
				pstmt.setString(2, E12GenericUtility.checkNull(refId));
				try (ResultSet rs = pstmt.executeQuery())
				{
					while (rs.next())
					{
						JSONObject task = new JSONObject();
						task.put("TASK_ID", rs.getString("TASK_ID"));
						// USER_ID and TASK_DESCR go through checkNull, while TASK_ID is put as
						// read.
						task.put("USER_ID", E12GenericUtility.checkNull(rs.getString("USER_ID")));
						task.put("TASK_DESCR", E12GenericUtility.checkNull(rs.getString("TASK_DESCR")));
						tasks.put(task);
					}
				}
			}
			resultJson.put("status", "success");
			resultJson.put("results", tasks);
		}
		catch (Exception e)
		{
			// Every failure is logged with its stack trace and rethrown as BaseException instead
			// of being turned into an error JSON.
			BaseLogger.log("0", null, null, "UserTasksServiceUtility.getUserTasksService() : " + E12GenericUtility.getStackTrace(e));
			throw new BaseException(e);
		}
		return resultJson.toString();
	}
}
