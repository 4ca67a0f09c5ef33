/*
 * Script-callable filter calls on a QueryParamBuilder found by its counter; each returns either
 * filtered data or a marker string that tells the page what to do.
 */
package ibase.bi.servlet;

import ibase.bi.bean.QueryParamBuilder;
import ibase.bi.utility.BIException;
import ibase.utility.BaseLogger;

import java.rmi.NoSuchObjectException;
import java.util.StringTokenizer;

/**
 * This class is used to proves scripting in page and fetch data accordingly.
 * 
 */
public class GroupServlet extends RemoteScriptingServlet {
	/** This method used to filter a field by the selected items */
	public static String filter(String request) throws Exception {
		String rtnString = "";
		try {
			BaseLogger.log("3", null, null, "filter called new changes " + request);
			// The input is field#selectedItems#qCount; fewer than three tokens throw
			// NoSuchElementException, which is rethrown.
			StringTokenizer tok = new StringTokenizer(request, "#");
			String field = tok.nextToken();
			String selectedItems = tok.nextToken();
			String qCount = tok.nextToken();
			QueryParamBuilder qParam = getQueryParam(qCount);
			boolean isremove = qParam.IsRemotePresent();

			// When IsRemotePresent is true the answer is NonInteractive for any field; otherwise
			// the sub-group field gets subGroup and other fields get the filtered data.
			if (field.equalsIgnoreCase("sub_Group_Field")) {

				if (isremove) {
					rtnString = "NonInteractive";
				} else {
					rtnString = "subGroup";
				}
			} else {

				if (isremove) {
					rtnString = "NonInteractive";
				} else {
					rtnString = qParam.getFilteredData(field, selectedItems);
				}
			}
		} catch (NoSuchObjectException nsoe) {
			BaseLogger.log("0", null, null, "GroupServlet:Filter Method :Handling NoSuchObjectException........ ");
			rtnString = "NonInteractive";
		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw (e);
		}
		return rtnString;
	}

	public static String firstFilter(String qCount) throws Exception {
		try {
			BaseLogger.log("3", null, null, " in firstFilter: " + qCount);
			// Drops the last character, so 12x becomes 12; an empty argument makes substring
			// throw.
			qCount = qCount.substring(0, qCount.length() - 1);
			QueryParamBuilder qParam = getQueryParam(qCount);
			BaseLogger.log("3", null, null, "34 on groupservlet");
			String rtnString = qParam.getFirstFilter();
			BaseLogger.log("3", null, null, "36 on groupservlet ");
			return rtnString;
		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw (e);
		}
	}
}
