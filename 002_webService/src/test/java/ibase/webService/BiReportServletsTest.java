/*
 * Drives the BI report servlets through one logged-in client against a BI_SALES table created
 * once. openReport posts SQL to GroupServlet and returns a report counter (qCount). Later calls to
 * GroupServlet, BiAngSqlEditorServlet and FormatPropertiesServlet pass that counter to name the
 * report held in the session. The tests cover editing the SQL, filtering by selected field values,
 * listing the first field's values, and applying formatting and a theme.
 */
package ibase.webService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;

public class BiReportServletsTest
{
	/**
	 * One client, and so one session, serves every test; the reports opened by openReport live in
	 * that session.
	 */
	private static HttpClient client;

	@BeforeAll
	public static void setUp() throws Exception
	{
		WebAppTestServer.addUser("BIUSER", "pw");
		client = WebAppTestServer.login("BIUSER", "pw");
		TestData.execute("CREATE TABLE BI_SALES (REGION VARCHAR2(20), ITEM VARCHAR2(20), AMOUNT NUMBER(10))");
		// Four rows with amounts 10, 20, 30 and 40; NORTH appears twice.
		TestData.execute("INSERT INTO BI_SALES VALUES ('NORTH', 'PIPE', 10), ('SOUTH', 'PIPE', 20), ('NORTH', 'VALVE', 30), ('EAST', 'VALVE', 40)");
	}

	/**
	 * Posts METHOD and ARG to the named servlet and returns the body text.
	 */
	private static String script(String servlet, String method, String arg) throws Exception
	{
		return WebAppTestServer.post(client, "/" + servlet, Map.of("METHOD", method, "ARG", arg)).body();
	}

	private static String openReport(String sql) throws Exception
	{
		return script("GroupServlet", "openReport", sql);
	}

	@Test
	public void editsAndGetsTheReportSql() throws Exception
	{
		String qCount = openReport("SELECT * FROM BI_SALES");
		// An edit answers with an empty body; a later get with the same QCOUNT returns the new
		// SQL.
		Map<String, String> edit = Map.of("ACTION", "edit", "QCOUNT", qCount, "REPORT_SQL", "SELECT REGION FROM BI_SALES");
		assertEquals("", WebAppTestServer.post(client, "/BiAngSqlEditorServlet", edit).body());
		assertEquals("SELECT REGION FROM BI_SALES", WebAppTestServer.post(client, "/BiAngSqlEditorServlet", Map.of("ACTION", "get", "QCOUNT", qCount)).body());
	}

	@Test
	public void filtersTheReportByTheSelectedItemsOfAField() throws Exception
	{
		String qCount = openReport("SELECT REGION, ITEM, AMOUNT FROM BI_SALES ORDER BY AMOUNT");
		// ARG is field#values joined by ~#qCount. NORTH~SOUTH keeps every row except EAST, which
		// gives 3 rows.
		JSONArray rows = new JSONObject(script("GroupServlet", "filter", "REGION#NORTH~SOUTH#" + qCount)).getJSONArray("rows");
		assertEquals(3, rows.length());
		// Filters add up: ITEM=VALVE alone matches two rows (30 and 40), but with the earlier
		// region filter only NORTH/VALVE remains, so one row with amount 30.
		rows = new JSONObject(script("GroupServlet", "filter", "ITEM#VALVE#" + qCount)).getJSONArray("rows");
		assertEquals(1, rows.length());
		assertEquals("30", rows.getJSONObject(0).getString("AMOUNT"));
		// The field name sub_Group_Field answers "subGroup" instead of rows.
		assertEquals("subGroup", script("GroupServlet", "filter", "sub_Group_Field#NORTH#" + qCount));
		// SQL with an @ link and an unknown counter (99) both answer NonInteractive rather than
		// rows.
		assertEquals("NonInteractive", script("GroupServlet", "filter", "REGION#NORTH#" + openReport("SELECT * FROM BI_SALES@REMOTEDB")));
		assertEquals("NonInteractive", script("GroupServlet", "filter", "REGION#NORTH#99"));
	}

	@Test
	public void firstFilterListsTheFirstFieldsValues() throws Exception
	{
		String qCount = openReport("SELECT REGION, AMOUNT FROM BI_SALES ORDER BY AMOUNT");
		// ARG is the counter followed by ~. Rows come in amount order: NORTH, SOUTH, NORTH, EAST.
		// The repeated NORTH is dropped, which gives NORTH, SOUTH, EAST.
		JSONObject firstFilter = new JSONObject(script("GroupServlet", "firstFilter", qCount + "~"));
		assertEquals("REGION", firstFilter.getString("field"));
		assertEquals("[\"NORTH\",\"SOUTH\",\"EAST\"]", firstFilter.getJSONArray("items").toString());
	}

	@Test
	public void appliesFormattingPropertiesAndAThemeToTheReport() throws Exception
	{
		String qCount = openReport("SELECT * FROM BI_SALES");
		// ARG is name=value pairs joined by ~, then the literal QCOUNT and the counter; the
		// servlet answers ASDF.
		assertEquals("ASDF", script("FormatPropertiesServlet", "setProperties", "font=Arial~amount_format=#,##0QCOUNT" + qCount));
		// Theme group names come back, each followed by ~.
		assertEquals("classic~dark~", script("FormatPropertiesServlet", "getThemeGroup", ""));
		// ARG is group#counter; an empty answer is expected.
		assertEquals("", script("FormatPropertiesServlet", "getThemeFromGroup", "dark#" + qCount));
		// A later filter answer carries the stored properties and the theme file, so the settings
		// stay with the report in the session.
		JSONObject report = new JSONObject(script("GroupServlet", "filter", "ITEM#PIPE#" + qCount));
		assertEquals("Arial", report.getJSONObject("properties").getString("font"));
		assertEquals("#,##0", report.getJSONObject("properties").getString("amount_format"));
		assertEquals("dark.css", report.getString("theme"));
	}
}
