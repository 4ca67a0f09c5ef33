/*
 * Lets a logged-in user store or read back an edited report SQL held in a session
 * QueryParamBuilder chosen by the QCOUNT parameter; GET is handled the same as POST.
 */
package ibase.bi.servlet;

import ibase.bi.bean.QueryParamBuilder;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BiAngSqlEditorServlet extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		System.out.println("Inside BiAngSchedulerServlet ...");
		HttpSession session = req.getSession();
		// A request without a USER_INFO session attribute gets no body written.
		UserInfoBean userInfo = (UserInfoBean) session.getAttribute("USER_INFO");
		String responseStr = "";
		if (userInfo != null) {
			// First get the action of this request
			String action = req.getParameter("ACTION");
			String sql = req.getParameter("REPORT_SQL");

			String qCount = req.getParameter("QCOUNT");
			// The builder is stored in the session under QPARAM followed by the counter, so QCOUNT
			// 2 reads QPARAM2.
			QueryParamBuilder qParam = (QueryParamBuilder) session.getAttribute("QPARAM" + qCount);

			switch (action) {
				case "edit":
				BaseLogger.log("3", null, null, "Inside BiAngSqlEditorServlet::Edit action");
				try {
					// The edit action writes no body; on failure the client gets a 500 carrying
					// the exception message.
					qParam.setEditedQuery(sql);
				} catch (Exception e) {
					BaseLogger.log("3", null, null, "Inside BiAngSqlEditorServlet::Edit action Exception:" + e);
					e.printStackTrace();
					resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
				}
				break;
				case "get":
					BaseLogger.log("3", null, null, "Inside BiAngSqlEditorServlet::Get action");
					// Control falls into default, which only breaks.
					responseStr = getEditedRepSql(sql, qCount, session);
				default:
					break;
			}
		} else {
			System.out.println("Unauthorised Access Denied ! ");
		}
		// An empty result, such as from edit or an empty stored query, leaves the response body
		// empty.
		if (!responseStr.isEmpty()) {
			resp.setContentType("text/html; charset=" + CommonConstants.ENCODING);
			OutputStream outStream = resp.getOutputStream();
			responseStr = responseStr == null ? "" : responseStr;
			outStream.write(responseStr.getBytes(CommonConstants.ENCODING));
			outStream.flush();
			outStream.close();
		}
	}
	/**
	 * Logs and swallows any failure and returns an empty string, so the caller then writes
	 * nothing.
	 */
	String getEditedRepSql(String sql, String qCount, HttpSession session) {
		QueryParamBuilder qParam;
		String editSql = new String();
		qParam = (QueryParamBuilder) session.getAttribute("QPARAM" + qCount);
		BaseLogger.log("3", null, null, "Inside BiAngSqlEditorServlet::getEditedRepSql() Method:");
		try {
			editSql = qParam.getEditedQuery();
			BaseLogger.log("3", null, null, "Inside BiAngSqlEditorServlet::EDITSQL:" + editSql);
		} catch (Exception ex) {
			BaseLogger.log("3", null, null, "Inside BiAngSqlEditorServlet::EDITSQL Exception:" + ex);
			ex.printStackTrace();
		}
		return editSql;
	}
}
