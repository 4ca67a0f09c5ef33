package ibase.bi.servlet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.NoSuchObjectException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ibase.bi.bean.QueryParamBuilder;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

/**
 * Base of the servlets that BI report pages script: a request names one of the servlet's public
 * static String methods (METHOD) and its argument (ARG); the method runs with the request's session
 * in session and its answer is the response. openReport opens a report in the session.
 */
public class RemoteScriptingServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * One field for all requests. It is set just before each method runs and is read by the static
	 * methods.
	 */
	protected static HttpSession session = null;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// A session without USER_INFO gets 401 before any method is looked up.
		if (req.getSession().getAttribute("USER_INFO") == null)
		{
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		String answer;
		try
		{
			// Only public methods taking one String are found. A missing METHOD is looked up as
			// "null" and ends in 400.
			Method method = getClass().getMethod(String.valueOf(req.getParameter("METHOD")), String.class);
			// Instance methods, and methods that don't return String, are answered like unknown
			// ones, with 400.
			if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != String.class)
			{
				throw new NoSuchMethodException(method.getName());
			}
			// Setting session and invoking under the class lock keeps a method from seeing another
			// request's session. It also means calls from all requests run one at a time.
			synchronized (RemoteScriptingServlet.class)
			{
				session = req.getSession();
				answer = (String) method.invoke(null, req.getParameter("ARG"));
			}
		}
		catch (NoSuchMethodException e)
		{
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No method " + req.getParameter("METHOD"));
			return;
		}
		catch (InvocationTargetException | IllegalAccessException e)
		{
			// Reports the method's own exception rather than the reflection wrapper; its message
			// becomes the 500 text.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			BaseLogger.log("0", null, null, "RemoteScriptingServlet " + req.getParameter("METHOD") + " : " + cause);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(cause.getMessage()));
			return;
		}
		resp.setContentType("text/html; charset=" + CommonConstants.ENCODING);
		resp.getWriter().write(answer == null ? "" : answer);
	}

	/**
	 * The report of the session kept as QPARAM<qCount>.
	 */
	public static QueryParamBuilder getQueryParam(String qCount) throws NoSuchObjectException
	{
		// An unknown number throws, which doPost answers with 500.
		QueryParamBuilder qParam = (QueryParamBuilder) session.getAttribute("QPARAM" + qCount);
		if (qParam == null)
		{
			throw new NoSuchObjectException("QPARAM" + qCount);
		}
		return qParam;
	}

	/**
	 * Opens the report of an SQL for the session's user and keeps it as QPARAM<n>; answers n.
	 */
	public static String openReport(String sql) throws Exception
	{
		// Takes the first free number from 1: with QPARAM1 and QPARAM3 in use, the next is 2.
		int qCount = 1;
		while (session.getAttribute("QPARAM" + qCount) != null)
		{
			qCount++;
		}
		session.setAttribute("QPARAM" + qCount, new QueryParamBuilder(sql, (UserInfoBean) session.getAttribute("USER_INFO")));
		return String.valueOf(qCount);
	}
}
