/*
 * Signs a user in through the HTTP session. A POST checks the code and password and, when the
 * check answers VALID, stores the user's profile under USER_INFO, which a later GET reads back.
 */
package ibase.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

/**
 * Logs a user in: POST USER_CODE and PASSWORD. On VALID the session gets USER_INFO; the answer is
 * the status, with 401 when it is refused. GET answers the login code of the session's user.
 */
public class AuthenticateServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The user code is trimmed and never null; the password is passed on exactly as sent.
		String userCode = E12GenericUtility.checkNull(request.getParameter("USER_CODE"));
		try
		{
			CommonDBAccessEJB commonDBAccess = new CommonDBAccessEJB();
			String xmlInfo = commonDBAccess.authenticate(userCode, request.getParameter("PASSWORD"), "", "I", "false", request);
			// The status is the text of the first STATUS_CODE element of the answer. It is also
			// written as the response body, whether or not the user got in.
			String statusCode = new E12GenericUtility().parseString(xmlInfo).getElementsByTagName("STATUS_CODE").item(0).getTextContent();
			if ("VALID".equals(statusCode))
			{
				UserInfoBean userInfo = commonDBAccess.createUserInfo(userCode);
				// The session id and the client's address and host name are kept on the profile,
				// under property names that stand as spelled.
				userInfo.setPropValue("sesstionId", request.getSession().getId());
				userInfo.setPropValue("remoteHost", request.getRemoteAddr());
				userInfo.setPropValue("remoteHostName", request.getRemoteHost());
				request.getSession().setAttribute("USER_INFO", userInfo);
			}
			else
			{
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			}
			response.getWriter().print(statusCode);
		}
		catch (Exception e)
		{
			// Any failure is logged at level 0 with its stack trace and reaches the container as a
			// ServletException.
			BaseLogger.log("0", null, null, "AuthenticateServlet.doPost() : " + E12GenericUtility.getStackTrace(e));
			throw new ServletException(e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		UserInfoBean userInfo = (UserInfoBean) request.getSession().getAttribute("USER_INFO");
		// With no profile in the session, the answer is 401 with an empty body.
		if (userInfo == null)
		{
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		response.getWriter().print(userInfo.getLoginCode());
	}
}
