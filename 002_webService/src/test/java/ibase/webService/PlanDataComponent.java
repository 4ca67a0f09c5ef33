/*
 * Turns PLAN_VISITS rows into calendar items and applies planner changes to them. Each method
 * opens its own DEFAULT connection. The two query methods build a <root> of <item> elements whose
 * ids are the object name, an underscore and VISIT_ID. Change methods go through execute, which
 * commits.
 */
package ibase.webService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ibase.system.config.ConnDriver;

/**
 * The data source and change handlers of the test planner "plancal": visits (PLAN_VISITS) of a
 * sales person, as calendar items; getVisitsWhere runs a planner's user-argument condition.
 */
public class PlanDataComponent
{
	/**
	 * Parses caller dates such as 05-Mar-2024, with English month names whatever the default
	 * locale; APPL formats item times for the answer.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
	private static final SimpleDateFormat APPL = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	public String getData(String objName, String fromDate, String toDate, String loginCode) throws Exception
	{
		// Any from-date ending in 1999 is refused before the database is touched.
		if (fromDate.endsWith("1999"))
		{
			return "<Root><Errors><error id=\"VTCLOSED\" type=\"E\"><message>The calendar of 1999 is closed</message></error></Errors></Root>";
		}
		StringBuilder items = new StringBuilder("<root>");
		try (Connection conn = new ConnDriver().getConnectDB("DEFAULT");
			PreparedStatement pstmt = conn.prepareStatement("SELECT VISIT_ID, VISIT_DATE, CUST_CODE, STATUS FROM PLAN_VISITS WHERE SPRS = ? AND VISIT_DATE >= ? AND VISIT_DATE < ? ORDER BY VISIT_DATE DESC"))
		{
			pstmt.setString(1, loginCode);
			pstmt.setTimestamp(2, new Timestamp(DAY.parse(fromDate).getTime()));
			// The upper bound is exclusive, so one day (86400000 ms) is added to include all of
			// toDate: to 05-Mar-2024 gives VISIT_DATE < 06-Mar-2024 00:00.
			pstmt.setTimestamp(3, new Timestamp(DAY.parse(toDate).getTime() + 86400000));
			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
				{
					// Items come newest first; each visit ends one hour (3600000 ms) after it
					// starts.
					items.append("<item><id>").append(objName).append("_").append(rs.getString(1)).append("</id><eventStartDate>").append(APPL.format(rs.getTimestamp(2)))
						.append("</eventStartDate><eventEndDate>").append(APPL.format(new Timestamp(rs.getTimestamp(2).getTime() + 3600000))).append("</eventEndDate><text>Visit ")
						.append(rs.getString(3)).append("</text><status>").append(rs.getString(4)).append("</status><bgColor>none</bgColor></item>");
				}
			}
		}
		return items.append("</root>").toString();
	}

	public String getVisitsWhere(String objName, String condition) throws Exception
	{
		// The condition is appended after WHERE unchanged; only id and start time are emitted.
		StringBuilder items = new StringBuilder("<root>");
		try (Connection conn = new ConnDriver().getConnectDB("DEFAULT");
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT VISIT_ID, VISIT_DATE FROM PLAN_VISITS WHERE " + condition))
		{
			while (rs.next())
			{
				items.append("<item><id>").append(objName).append("_").append(rs.getString(1)).append("</id><eventStartDate>").append(APPL.format(rs.getTimestamp(2))).append("</eventStartDate></item>");
			}
		}
		return items.append("</root>").toString();
	}

	public String moveVisit(String visitId, String startDate, String startTime) throws Exception
	{
		// Date and time are joined before parsing, e.g. "05-Mar-2024 14:30".
		execute("UPDATE PLAN_VISITS SET VISIT_DATE = ? WHERE VISIT_ID = ?", new Timestamp(new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH).parse(startDate + " " + startTime).getTime()), visitId);
		return "<root><result>moved " + visitId + "</result></root>";
	}

	public String deleteVisit(String visitId) throws Exception
	{
		execute("DELETE FROM PLAN_VISITS WHERE VISIT_ID = ?", visitId);
		return "<root><result>deleted " + visitId + "</result></root>";
	}

	public String deleteLine(String keyAndLine, String lineNo) throws Exception
	{
		// keyAndLine is the visit id with the line number appended; as many characters as lineNo
		// has are cut off: "V1012" with "12" gives "V10".
		String visitId = keyAndLine.substring(0, keyAndLine.length() - lineNo.length());
		execute("DELETE FROM PLAN_VISIT_LINES WHERE VISIT_ID = ? AND LINE_NO = ?", visitId, lineNo);
		return "<root><result>deleted line " + lineNo + " of " + visitId + "</result></root>";
	}

	public String preDsValidate(String transDom, String detailDom, String xtraParams)
	{
		// If emp_code is absent the pattern does not match and empCode is the whole transDom; the
		// answer is empty whenever "LOCKED" appears nowhere in transDom.
		String empCode = transDom.replaceAll("(?s).*<emp_code><!\\[CDATA\\[(.*?)]]></emp_code>.*", "$1");
		return transDom.contains("LOCKED") ? "<Root><Errors><error id=\"VTLOCKED\" type=\"E\"><message>The plan of " + empCode + " is locked</message></error></Errors></Root>" : "";
	}

	private void execute(String sql, Object... params) throws Exception
	{
		try (Connection conn = new ConnDriver().getConnectDB("DEFAULT");
			PreparedStatement pstmt = conn.prepareStatement(sql))
		{
			for (int ctr = 0; ctr < params.length; ctr++)
			{
				// JDBC parameters are numbered from 1, hence ctr + 1.
				pstmt.setObject(ctr + 1, params[ctr]);
			}
			pstmt.executeUpdate();
			// Committed before the connection closes so later connections see the change.
			conn.commit();
		}
	}
}
