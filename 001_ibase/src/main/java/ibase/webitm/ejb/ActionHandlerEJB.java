package ibase.webitm.ejb;

import ibase.utility.UserInfoBean;

/**
 * Base of the JB components that actions and system events call: the caller makes the component by
 * class name, sets the user, then calls the component's method by name with three Strings.
 */
public abstract class ActionHandlerEJB
{
	/**
	 * Null until the caller sets the user, which it does before calling the component's method.
	 */
	protected UserInfoBean userInfo = null;

	public void setUserInfo(UserInfoBean userInfo)
	{
		this.userInfo = userInfo;
	}
}
