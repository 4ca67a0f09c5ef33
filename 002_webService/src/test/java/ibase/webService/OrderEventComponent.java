package ibase.webService;

import ibase.webitm.ejb.ActionHandlerEJB;

/**
 * A JB component of the test object "sorder": its system events answer from what they were sent.
 */
public class OrderEventComponent extends ActionHandlerEJB
{
	public String itemChanged(String transDom, String detailDom, String xtraParams)
	{
		// Takes the CDATA quantity. Without one, replaceAll leaves the whole DOM, and parseInt
		// throws NumberFormatException.
		String quantity = detailDom.replaceAll("(?s).*<quantity><!\\[CDATA\\[([^\\]]*)\\]\\]></quantity>.*", "$1");
		return "<Root><Detail2 domID=\"1\"><rate>" + (Integer.parseInt(quantity) * 10) + "</rate><user>" + userInfo.getLoginCode() + "</user></Detail2></Root>";
	}

	public String preValidate(String transDom, String detailDom, String xtraParams)
	{
		// True only when xtraParams contains "action=edit".
		return "<Root><Detail2 domID=\"1\"><checked>" + xtraParams.contains("action=edit") + "</checked></Detail2></Root>";
	}
}
