package ibase.webService;

import ibase.webitm.ejb.ActionHandlerEJB;

/**
 * A JB action component of the test object "ordact": confirm answers a success message for the
 * transaction; notReady answers an error.
 */
public class OrderConfirmComponent extends ActionHandlerEJB
{
	/**
	 * Type S marks a success. The login code comes from userInfo of ActionHandlerEJB.
	 */
	public String confirm(String tranId, String xtraParams, String forcedFlag)
	{
		return "<?xml version=\"1.0\"?><Root><Errors><error id=\"CONFIRMED\" type=\"S\"><message>" + tranId + " confirmed by " + userInfo.getLoginCode()
			+ "</message><description>done</description></error></Errors></Root>";
	}

	/**
	 * Type E marks an error, whatever was sent.
	 */
	public String notReady(String transDom, String detailDom, String xtraParams)
	{
		return "<Root><Errors><error id=\"NOTREADY\" type=\"E\"><message>not ready</message><description>stock missing</description></error></Errors></Root>";
	}
}
