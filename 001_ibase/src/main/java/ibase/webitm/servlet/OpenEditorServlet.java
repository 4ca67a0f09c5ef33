/*
 * Opens an editor for a logged-in session. It creates a transaction model, looks up the local
 * MasterStatefulEJB for it and gives the bean a new editor id. The model is stored in the session
 * under that id, and the id is written as the response body. GET is handled the same way as POST.
 */
package ibase.webitm.servlet;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ibase.system.config.AppConnectParm;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.bean.ITMTransactionCoreModel;
import ibase.webitm.ejb.MasterStatefulLocal;

/**
 * Opens an editor on an object (OBJ_NAME) for the logged-in user: its ITMTransactionCoreModel goes
 * into the session under a new EDITOR_ID, which is the answer.
 */
public class OpenEditorServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Without USER_INFO in the session the answer is 401 with an empty body, and no editor is
		// created.
		if (request.getSession().getAttribute("USER_INFO") == null)
		{
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		try
		{
			ITMTransactionCoreModel coreModel = new ITMTransactionCoreModel();
			// Looked up by JNDI name with the context properties from AppConnectParm.
			coreModel.masterStateful = (MasterStatefulLocal) new InitialContext(new AppConnectParm().getProperty()).lookup("ibase/MasterStatefulEJB/local");
			// The same nanoTime string is both the session key and the bean's editorId, so
			// processRequest's log lines carry the session key.
			String editorId = String.valueOf(System.nanoTime());
			coreModel.masterStateful.setEditorId(editorId);
			request.getSession().setAttribute(editorId, coreModel);
			BaseLogger.log("3", null, editorId, "OpenEditorServlet editor of [" + request.getParameter("OBJ_NAME") + "]");
			response.getWriter().print(editorId);
		}
		catch (Exception e)
		{
			// Failures are logged at level "0" and rethrown as a ServletException.
			BaseLogger.log("0", null, null, "OpenEditorServlet.doPost() : " + E12GenericUtility.getStackTrace(e));
			throw new ServletException(e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doPost(request, response);
	}
}
