package ibase.webitm.ejb;

import ibase.utility.UserInfoBean;

/**
 * An EJB action component of the test object "ordact", looked up as ibase/OrderConfirmEJB/local.
 */
public class OrderConfirmEJB implements ActionHandlerLocal
{
	private UserInfoBean userInfo;

	@Override
	public void setUserInfo(UserInfoBean userInfo)
	{
		this.userInfo = userInfo;
	}

	@Override
	public String confirm(String tranId, String xtraParams, String forcedFlag)
	{
		// setUserInfo must be called before confirm, or userInfo is null here.
		return "<Root><Errors><error id=\"CONFIRMED\" type=\"S\"><message>" + tranId + " confirmed through EJB by " + userInfo.getLoginCode() + "</message></error></Errors></Root>";
	}
}
