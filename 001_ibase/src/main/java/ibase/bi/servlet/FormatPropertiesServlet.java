/*
 * Script-callable helpers that change the formatting and theme settings of a QueryParamBuilder, or
 * list the available themes.
 */
package ibase.bi.servlet;

import ibase.bi.bean.QueryParamBuilder;
import ibase.bi.ejb.session.GenaralProp;
import ibase.bi.utility.BIException;

import java.util.StringTokenizer;

/**
 * This class is used to proves scripting in page and fetch data accordingly.
 *
 */
public class FormatPropertiesServlet extends RemoteScriptingServlet {
	/** This method used to set Properties */
	public static String setProperties(String string) throws Exception {
		try {
			// The input is the properties text followed by QCOUNT and the counter, so a=1QCOUNT3
			// passes a=1 to the builder stored in the session under QPARAM3.
			QueryParamBuilder qParam = (QueryParamBuilder) session.getAttribute("QPARAM"
                    + string.substring((string.indexOf("QCOUNT") + 6)));

			qParam.updateFormattingProperties(string.substring(0, string.indexOf("QCOUNT")));
		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw (e);
		}
		// The same fixed string is returned whatever the update did.
		return "ASDF";
	}

	/** Returns the available theme names separated by '~' */
	public static String getThemeGroup(String request) throws Exception {
		try {
			QueryParamBuilder qParam = new QueryParamBuilder();
			String[] css = qParam.getCSSs();
			String[] cssList = new String[css.length];
			if (css != null) {
				for (int i = 0; i < css.length; i++) {
					// Each name is cut at .css, so blue.css and dark.css give blue~dark~ with a
					// trailing separator; a name without .css makes substring throw.
					cssList[i] = css[i].substring(0, css[i].indexOf(".css"));
				}
			}
			StringBuffer cssBuffer = new StringBuffer();
			for (int i = 0; i < cssList.length; i++) {
				cssBuffer.append(cssList[i] + "~");
			}
			return cssBuffer.toString();
		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw (e);
		}
	}

	/** This method used to set Theme from a group */
	public static String getThemeFromGroup(String input) throws Exception {
		try {
			String cssFileName = "";
			String qCount = "";
			StringTokenizer st = new StringTokenizer(input, "#");
			// The input is cssName#qCount; tokens are read in pairs and the last pair wins, and an
			// odd token count throws NoSuchElementException.
			while (st.hasMoreTokens()) {
				cssFileName = st.nextToken();
				qCount = st.nextToken();
			}
			QueryParamBuilder qParam = getQueryParam(qCount);
			GenaralProp gProp = qParam.getBIProperties();
			// The .css suffix that getThemeGroup strips is added back before the properties are
			// stored again.
			gProp.setDisplayOpt(cssFileName + ".css");
			qParam.setBIProperties(gProp);
			return "";
		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw (e);
		}
	}
}
