package ibase.webitm.ejb;

import javax.ejb.Local;

import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * The view an EJB action component is looked up as ("ibase/<component>/local"); confirm is the
 * action's default method, (tranId, xtraParams, forcedFlag).
 */
@Local
public interface ActionHandlerLocal
{
	/**
	 * Called before confirm, so that the component acts as this user.
	 */
	public void setUserInfo(UserInfoBean userInfo);

	public String confirm(String tranId, String xtraParams, String forcedFlag) throws ITMException;
}
