package ibase.webitm.ejb;

/**
 * The default_data_wiz component of the test object "porder": it answers the defaults of a form
 * (focus itm_default) and the values that depend on a supplier, or on an item and the header's price list.
 */
public class DefaultDataComponent extends ActionHandlerEJB
{
	public String defaultData(String transDom, String detailDom, String xtraParams)
	{
		// Without a focusedColumn CDATA element the pattern does not match and focus keeps the
		// whole transDom, so only the non-default branch applies.
		String focus = transDom.replaceAll("(?s).*<focusedColumn><!\\[CDATA\\[([^\\]]*)\\]\\]>.*", "$1");
		String context = transDom.replaceAll("(?s).*<objContext><!\\[CDATA\\[([^\\]]*)\\]\\]>.*", "$1");
		String answer = "";
		if ("1".equals(context))
		{
			answer = "itm_default".equals(focus) ? "<order_date>05-03-2024</order_date><site_code>" + userInfo.getLoginCode() + "-SITE</site_code>" : "<supp_name>Acme</supp_name>";
		}
		else
		{
			// The item code may come as CDATA or as plain text. Java appends nothing for the
			// alternative's unmatched group, so "$1$2" yields whichever matched.
			String itemCode = transDom.replaceAll("(?s).*<item_code><!\\[CDATA\\[([^\\]]*)\\]\\]>.*|(?s).*<item_code>([^<]*)</item_code>.*", "$1$2");
			// A PL2 price list in the detail DOM outranks the item: rate 11. Otherwise I1 gives
			// 12.5 and any other item gives 7.
			answer = "itm_default".equals(focus) ? "<rate>0</rate>" : "<rate>" + (detailDom.contains("<price_list>PL2</price_list>") ? "11" : "I1".equals(itemCode) ? "12.5" : "7") + "</rate><unit>NOS</unit>";
		}
		return "<Root><Detail" + context + " domID=\"1\">" + answer + "</Detail" + context + "></Root>";
	}
}
