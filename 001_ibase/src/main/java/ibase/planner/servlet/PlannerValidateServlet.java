/*
 * Tells the client whether the logged-in user may add or change a plan on the requested
 * EVENT_DATE, as a plain "TRUE@message" or "FALSE@message" string. The salesperson code comes from
 * the session's PARAM_MAP entry whose key contains "_DS_UA", or is the user's own employee code
 * when there is no map. The earliest permitted date comes from
 * TransDataProviderBean.getDeafultAllowDate for that code. Adding is allowed only when that code
 * matches the user's employee code and the event date is not before the permitted date.
 */
package ibase.planner.servlet;

import ibase.planner.bean.TransDataProviderBean;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PlannerValidateServlet extends HttpServlet {
	ServletContext servletContext = null;
	ServletConfig servletConfig = null;
	
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		this.servletConfig = servletConfig;
		this.servletContext = servletConfig.getServletContext();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		doPost(request, response);
	}

	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {

		try {

			String eventDate = null;
			String retVal = null;
			// Starts as allowed; only the checks below turn it to "FALSE".
			String isAddPlan = "TRUE";
			String sprsCode = "";
			String loginCode = "";
			// Left as "Error" when EVENT_DATE is missing, giving "FALSE@Error".
			String mesg = "Error";
			

			BaseLogger.log("3", null, null,
					"******************PlannerValidateServlet Called**************");

			HttpSession session = request.getSession();

			E12GenericUtility genericUtility = new E12GenericUtility();
			TransDataProviderBean transDataProviderBean = new TransDataProviderBean();
			
			// Used only for the permitted date; the event date is parsed by getDateObject instead.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

			eventDate = request.getParameter("EVENT_DATE");
			if (eventDate == null) {
				isAddPlan = "FALSE";
			} else {
				Date eventDate_date = genericUtility.getDateObject(eventDate
						.trim());
				
				UserInfoBean userInfo = (UserInfoBean) session
						.getAttribute("USER_INFO");
				loginCode = userInfo.getLoginCode();
				String empCode = checkNull(getEmpCode(loginCode, userInfo));
				HashMap paramMap = (HashMap) session.getAttribute("PARAM_MAP");
				if (paramMap != null) {
					Iterator iterate = paramMap.keySet().iterator();
					while (iterate.hasNext()) {
						String dataPrvdrKeyName = (String) iterate.next();
						String dataPrvdrKeyCheckValue = (String) paramMap
								.get(dataPrvdrKeyName);
						// The marker must appear after the first character of the key. If several
						// keys match, the last one iterated wins, and HashMap order is
						// unspecified. A map with no matching key leaves sprsCode "", which fails
						// the match below unless empCode is also blank.
						if (dataPrvdrKeyName.indexOf("_DS_UA") > 0) {
							sprsCode = (String) paramMap.get(dataPrvdrKeyName);
						}
					}
				} else {
					sprsCode = empCode;
				}
				String planAllowDate = transDataProviderBean
						.getDeafultAllowDate(sprsCode, userInfo);
			
				// A date not in dd/MM/yyyy throws ParseException, which is caught below, so no
				// reply is written.
				Date planAllowDate_date = simpleDateFormat.parse(planAllowDate);

				BaseLogger.log("3", null, null, "sprsCode => " + sprsCode);
				BaseLogger.log("3", null, null, "loginCode => " + loginCode);
				BaseLogger.log("3", null, null, "eventDate => "
						+ eventDate_date);
				BaseLogger.log("3", null, null, "planAllowDate => "
						+ planAllowDate_date);

				// Event 02/01/2024 with permitted date 05/01/2024 is before it, giving FALSE; an
				// event on the permitted day itself is not before it, so it stays TRUE.
				if (!sprsCode.trim().equalsIgnoreCase(empCode.trim())
						|| (eventDate_date.before(planAllowDate_date))) {
					isAddPlan = "FALSE";
				}

				// The message is chosen apart from isAddPlan: a code mismatch gives the view-only
				// text, otherwise the date text, which also accompanies a TRUE result.
				if (!sprsCode.trim().equalsIgnoreCase(empCode.trim())) {
					mesg = "You are only authorised to View Plan";
				} else {
					mesg = "You are not allowed to add / modify plan except from current date, please get HO approval to do so";
				}
			}
			// "@" separates flag and message, e.g. "FALSE@You are only authorised to View Plan".
			retVal = isAddPlan + "@" + mesg;

			BaseLogger.log("3", null, null, "retVal => " + retVal);
			response.setContentType("text/xml; charset="
					+ CommonConstants.ENCODING);
			response.setHeader("Cache-Control", "no-cache");
			response.getWriter().write(retVal);
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "Exception : ==>" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Turns null into "" so later trim and compare calls cannot fail.
	 */
	private String checkNull(String input) {
		if (input == null) {
			input = "";
		}
		return input;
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
		// Both start as "" so a login code with no USERS row yields "".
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
				System.out.println("transDB is" + transDB);
				ConnDriver connDriver = new ConnDriver();
				conn = connDriver.getConnectDB(transDB);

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

			// A blank EMP_CODE falls back to ENTITY_CODE, so the comparison in doPost then uses
			// the entity code.
			if (empCode == null || empCode.trim().length() == 0) {
				empCode = entityCode;
			}
		}

		catch (Exception e) {
			System.out
					.println("Exception :SprsPlanBifurGWTIC:getEmpCode():==>\n"
							+ e.getMessage());
			// Any failure is wrapped in ITMException, reaching doPost's catch with no reply
			// written, after the finally block closes what was opened.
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
