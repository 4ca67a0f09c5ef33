/*
 * Handles a planner save request by resolving the logged-in user's employee code and passing it,
 * the request parameters, the session's PARAM_MAP and a "~~"-joined string of user attributes to
 * PlannerEJB.validatePlan. The XML reply is written back unchanged unless it carries a SUCCESS
 * status. In that case the reply is replaced by the MESSAGES description for its messageid. A "Y"
 * workflow flag with a non-blank TranID also registers a pending approval in the context-wide
 * pendingWrkflwMap and runs the follow-up EJB. Each database lookup opens, and closes, its own
 * connection on the user's transaction database, or on "Driver" when the user has none.
 */
package ibase.planner.servlet;

import ibase.planner.ejb.PlannerEJB;
import ibase.system.config.AppConnectParm;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;
import ibase.wrkflw.E12FollowUpActionEJB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;

/**
 * Holds no per-request state apart from the context captured in init, so one instance can serve
 * concurrent requests.
 */
public class PlannerProcessServlet extends HttpServlet {
	/**
	 * Captured once in init; addFollowUpAction reads the shared pendingWrkflwMap attribute through
	 * it.
	 */
	ServletContext servletContext = null;
	ServletConfig servletConfig = null;
	private String mesg = "Error";

	public void init(ServletConfig servletConfig) throws ServletException {
		this.servletConfig = servletConfig;
		this.servletContext = servletConfig.getServletContext();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		// GET and POST are handled identically.
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		String retVal = null;

		BaseLogger.log("2", null, null,
				"******************PlannerProcessServlet Called**************");
		try {
			HttpSession session = request.getSession();
			UserInfoBean userInfo = (UserInfoBean) session
					.getAttribute("USER_INFO");
			// Without USER_INFO in the session nothing is called and the response body stays
			// empty.
			if (userInfo != null) {
				String loginCode = userInfo.getLoginCode();
				// getEmpCode wraps any database failure in ITMException, which lands in the catch
				// below, so the client then gets no body.
				String empCode = checkNull(getEmpCode(loginCode, userInfo));
				String period = request.getParameter("Period");

				String planFrequency = request.getParameter("TARGET_VIEW");
				String SelectedDate = request.getParameter("SELECTED_DATE");

				String action = checkNull(request.getParameter("ACTION"));
				BaseLogger.log("3", null, null,
						"-----Dev--Planner Process Servlet ----[" + planFrequency
								+ "]");
				String forceSave = request.getParameter("FORCESAVE");

				BaseLogger.log("3", null, null,
						"-----Dev--Planner Process Servlet ----["
								+ planFrequency + "]---[" + SelectedDate + "]"
								+ "---action---[" + action + "]--forceSave--["
								+ forceSave + "]");
				String xtraParams = getXtraParameter(userInfo);
				PlannerEJB plannerRemote = new PlannerEJB();
				// May be null when the session has no PARAM_MAP; it is passed to the EJB as is.
				HashMap paramMap = getParamMap(request);
				retVal = plannerRemote.validatePlan(empCode, period,
						xtraParams, paramMap, SelectedDate, planFrequency,
						action, forceSave, userInfo);

				String tranID = "";
				String workflow = "";
				// Runs the same lookup again, so userId equals empCode and becomes the first half
				// of the pending-workflow key.
				String userId = checkNull(getEmpCode(loginCode, userInfo));
				String planRetVal = retVal;
				String messageId = "";

				// A plain substring test, so any failure or validation reply from the EJB is
				// returned to the client unchanged.
				if (planRetVal.indexOf("<status>SUCCESS</status>") != -1) {
					// Each of the three lookups parses the whole reply again and reads only the
					// first element with that tag; a missing tag or an empty element leaves the
					// default "".
					Node tranIdNode = new E12GenericUtility().parseString(
							planRetVal).getElementsByTagName("TranID").item(0);

					Node workflowNode = new E12GenericUtility().parseString(
							planRetVal).getElementsByTagName("workflow")
							.item(0);

					Node messageIdNode = new E12GenericUtility().parseString(
							planRetVal).getElementsByTagName("messageid")
							.item(0);

					if (tranIdNode != null && tranIdNode.getFirstChild() != null) {
						tranID = checkNull(tranIdNode.getFirstChild()
								.getNodeValue());
					}
					if (workflowNode != null
							&& workflowNode.getFirstChild() != null) {
						workflow = checkNull(workflowNode.getFirstChild()
								.getNodeValue());
					}

					if (messageIdNode != null
							&& messageIdNode.getFirstChild() != null) {
						messageId = checkNull(messageIdNode.getFirstChild()
								.getNodeValue());
					}

					// On success the client receives the message text instead of the XML; an
					// unknown or blank messageid gives an empty body, still sent as text/xml.
					retVal = getErrorMessage(messageId, userInfo);
					BaseLogger.log("3", null, null, "tranID - [" + tranID + "]");
					// The flag is compared case-insensitively, so "y" also counts; for TranID
					// "P001" the map gets key "<empCode>~P001" and value "sprs_plan_aprv~P001".
					if ("Y".equalsIgnoreCase(workflow)
							&& tranID.trim().length() > 0) {
						addFollowUpAction(userId, tranID, tranID,
								"sprs_plan_aprv", userInfo);
					}

				}
				BaseLogger.log("3", null, null, "retVal => " + retVal);
				response.setContentType("text/xml; charset="
						+ CommonConstants.ENCODING);
				response.setHeader("Cache-Control", "no-cache");
				response.getWriter().write(retVal);
			}
		} catch (Exception e) {
			// Errors are only logged; the client sees whatever was written before the failure,
			// often nothing.
			BaseLogger.log("0", null, null, "Exception : ==>" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the session's PARAM_MAP object itself, or null when it is absent.
	 */
	private HashMap getParamMap(HttpServletRequest request) {
		HashMap paramMap = null;
		HttpSession session = request.getSession();
		if (session.getAttribute("PARAM_MAP") != null) {
			paramMap = (HashMap) session.getAttribute("PARAM_MAP");

		}
		return paramMap;

	}

	/**
	 * Builds eight key=value pairs joined by "~~" with no trailing separator, e.g.
	 * "loginCode=A~~loginEmpCode=B~~...~~chgTerm=H"; termId and chgTerm both carry the remote
	 * host.
	 */
	public String getXtraParameter(UserInfoBean userInfo) {
		String XTRA_PARAMS_SEPARATOR = "~~";
		StringBuffer xtraParamsBuff = new StringBuffer();
		xtraParamsBuff.append("loginCode=" + userInfo.getLoginCode());
		xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR);
		xtraParamsBuff.append("loginEmpCode=" + userInfo.getEmpCode());
		xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR);
		xtraParamsBuff.append("loginSiteCode=" + userInfo.getSiteCode());
		xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR);

		xtraParamsBuff.append("entityCode=" + userInfo.getEntityCode());
		xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR);

		xtraParamsBuff.append("profileId=" + userInfo.getProfileId());
		xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR);

		xtraParamsBuff.append("userType=" + userInfo.getUserType());
		xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR);

		xtraParamsBuff.append("termId=" + userInfo.getRemoteHost());
		xtraParamsBuff.append(XTRA_PARAMS_SEPARATOR);

		xtraParamsBuff.append("chgTerm=" + userInfo.getRemoteHost());
		return xtraParamsBuff.toString();
	}

	/**
	 * Turns null into "" so later trim and length calls cannot fail.
	 */
	private String checkNull(String input) {
		if (input == null) {
			input = "";
		}
		return input;
	}

	private void addFollowUpAction(String userId, String editorId,
			String tranId, String objName, UserInfoBean userInfo) {
		try {
			
			// editorId and tranId are the same TranID when called from doPost, so key and value
			// both end with it.
			String pendingWrkflwMapKey = userId + "~" + editorId;
			String pendingWrkflwMapValue = objName + "~" + tranId;
			Map<String, String> pendingWrkflwMap = new HashMap<String, String>();
			
			// The entry is added and the follow-up EJB is called only when other code has already
			// placed the map in the context; otherwise the method just logs.
			if (servletContext.getAttribute("pendingWrkflwMap") != null) {
				pendingWrkflwMap = (Map<String, String>) servletContext
						.getAttribute("pendingWrkflwMap");
				if (pendingWrkflwMap != null) {
					pendingWrkflwMap.put(pendingWrkflwMapKey,
							pendingWrkflwMapValue);
				}
				
				AppConnectParm appConnect = new AppConnectParm();
				InitialContext ctx = new InitialContext(appConnect
						.getProperty());
				E12FollowUpActionEJB followUpActionEJB = new E12FollowUpActionEJB();
				// Receives the key and the context, so it can locate the entry just added to the
				// shared map.
				followUpActionEJB.followUpAction(pendingWrkflwMapKey,
						servletContext, userInfo);
				ctx.close();
				
			}
			BaseLogger.log("3", null, null,
					"pendingWrkflwMap - "
							+ servletContext.getAttribute("pendingWrkflwMap"));
		} catch (Exception e) {
			// A failure here is swallowed, and doPost still writes the message text for the
			// successful save.
			BaseLogger.log("0", null, null,
					"Exception - " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Looks up MSG_DESCR for the given message number in the transaction database (the "Driver" one
	 * when the user has none) and returns "" when no row matches or the lookup fails.
	 */
	private String getErrorMessage(String mesgID, UserInfoBean userInfo) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String message = "";
		Connection conn = null;
		try {
			if (userInfo != null && userInfo.getTransDB() != null) {
				String transDB = E12GenericUtility.checkNull(userInfo.getTransDB());
				ConnDriver connDriver = new ConnDriver();
				conn = connDriver.getConnectDB(transDB);

			} else {
				conn = new ConnDriver().getConnectDB("Driver");
			}
			/**
			 * Database Connectivity Ends Here
			 */
			String sql = "SELECT MSG_DESCR FROM MESSAGES WHERE MSG_NO = ?";
			stmt = conn.prepareStatement(sql);
			// The message number is bound as a string parameter.
			stmt.setString(1, mesgID);
			BaseLogger.log("3", userInfo, null, "Sql : " + sql);
			rs = stmt.executeQuery();
			// Only the first matching row is used; no match leaves message as "".
			if (rs.next()) {
				message = rs.getString("MSG_DESCR");
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			/* Closing The Database Connection */
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
				if (conn != null) {
					// The connection is committed before it is closed.
					conn.commit();
					conn.close();
					conn = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return message;
	}

	/**
	 * Takes login code as first parameter and fetches employee code for that
	 * login code.
	 * 
	 * @param userId
	 *            , userinfo bean
	 * @return String, employee code.
	 */
	public String getEmpCode(String userId, UserInfoBean userInfo)
			throws ITMException {
		// Both values start as "" so a user with no USERS row yields "".
		String empCode = "";
		String entityCode = "";
		PreparedStatement pstmtSelect = null;
		ResultSet resultSelect = null;

		Connection conn = null;
		try {
			/**
			 * Database Connectivity Starts Here
			 */
			if (userInfo != null && userInfo.getTransDB() != null) {
				String transDB = E12GenericUtility.checkNull(userInfo.getTransDB());
				ConnDriver connDriver = new ConnDriver();
				System.out.println("transDB::" + transDB);
				conn = connDriver.getConnectDB(transDB);

			} else {
				conn = new ConnDriver().getConnectDB("Driver");
			}

			String selectEmpCodeSql = "SELECT EMP_CODE,ENTITY_CODE FROM USERS WHERE CODE= ? ";
			pstmtSelect = conn.prepareStatement(selectEmpCodeSql);
			pstmtSelect.setString(1, userId);
			resultSelect = pstmtSelect.executeQuery();
			// Only the first row matching the login code is read; null columns become "".
			if (resultSelect.next()) {
				empCode = checkNull(resultSelect.getString("EMP_CODE"));
				entityCode = checkNull(resultSelect.getString("ENTITY_CODE"));
			}

			if (resultSelect != null) {
				resultSelect.close();
				resultSelect = null;
			}
			if (pstmtSelect != null) {
				pstmtSelect.close();
				pstmtSelect = null;
			}

			// Falls back to the entity code: EMP_CODE null with ENTITY_CODE "E01" returns "E01".
			if (empCode == null || empCode.trim().length() == 0) {
				empCode = entityCode;
			}
		}

		catch (Exception e) {
			System.out
					.println("Exception :SprsPlanBifurGWTIC:getEmpCode():==>\n"
							+ e.getMessage());
			// The cause is wrapped for the caller, while the finally block still closes the result
			// set, statement and connection.
			throw new ITMException(e);
		} finally {

			try {
				if (resultSelect != null) {
					resultSelect.close();
					resultSelect = null;
				}

				if (pstmtSelect != null) {
					pstmtSelect.close();
					pstmtSelect = null;
				}

				if (conn != null) {
					conn.close();
					conn = null;
				}

			} catch (Exception e) {
				e.getMessage();
			}

		}
		return empCode;
	}

}
