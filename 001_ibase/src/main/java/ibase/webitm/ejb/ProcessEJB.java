package ibase.webitm.ejb;

import java.rmi.RemoteException;
import java.sql.Connection;

import org.w3c.dom.Document;

import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Base of the process components that a window runs: the caller sets the user, then calls process
 * with the window's header and detail XML; each component overrides the forms it answers.
 */
public class ProcessEJB
{
	private UserInfoBean userInfo = null;

	public void setUserInfo(UserInfoBean userInfo)
	{
		this.userInfo = userInfo;
	}

	public UserInfoBean getUserInfo()
	{
		return userInfo;
	}

	/**
	 * A connection to the user's transaction database.
	 */
	public Connection getConnection() throws ITMException
	{
		// setUserInfo must be called first. The caller owns the returned connection and must close
		// it.
		return new ConnDriver().getConnectDB(userInfo.getTransDB());
	}

	public String process() throws ITMException
	{
		// Each process overload answers "" unless a component overrides it.
		return "";
	}

	public String process(String xmlString, String xmlString2, String windowName, String xtraParams) throws RemoteException, ITMException
	{
		return "";
	}

	public String process(Document headerDom, Document detailDom, String windowName, String xtraParams) throws RemoteException, ITMException
	{
		return "";
	}
}
