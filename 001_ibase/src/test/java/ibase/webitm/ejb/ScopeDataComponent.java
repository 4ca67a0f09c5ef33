package ibase.webitm.ejb;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The get_scope_data component of the test object "dmorder": the scope data of its business
 * component model, from the sales person and the scope asked for.
 */
public class ScopeDataComponent extends ActionHandlerEJB
{
	public String getScopeData(String transDom, String detailDom, String xtraParams)
	{
		String salesPers = value(transDom, "sales_pers");
		String region = value(transDom, "region");
		return "[{\"sales_pers\":\"" + salesPers + "\",\"region\":\"" + region + "\",\"target\":100}]";
	}

	private String value(String xml, String tag)
	{
		// Only CDATA-wrapped values are read; a plain value or a missing tag yields "".
		Matcher matcher = Pattern.compile("<" + tag + "><!\\[CDATA\\[([^\\]]*)\\]\\]>").matcher(xml);
		return matcher.find() ? matcher.group(1) : "";
	}
}
