/*
 * Tests CalenderContolServlet for the calendar object plancal, sending a form with an ACTION value
 * and calObjName in each request. Setup gives the user an employee code, language, country and
 * profile, logs in, and writes a data-provider XML under setting whose name joins object, language
 * and country. It also writes XSL files under planner/xsl, creates visit tables with rows, and
 * registers a pre_ds_validate event. The provider's data source calls getData with constant,
 * session and user arguments; change handlers, found by NODE_ID, call moveVisit, deleteVisit and
 * deleteLine. Each test checks the answer text, the files written, or the table rows.
 */
package ibase.webService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.CommonConstants;

public class CalenderContolServletTest
{
	/**
	 * Shared by all tests, so the data loaded by one GET_DATA stays in the session for later
	 * calls.
	 */
	private static HttpClient client;
	/**
	 * Component settings (type JB, class name, ACTIVE Y) repeated in the data source and in each
	 * change handler.
	 */
	private static final String COMPONENT = "<COMP_TYPE>JB</COMP_TYPE><COMP_NAME>ibase.webService.PlanDataComponent</COMP_NAME><ACTIVE>Y</ACTIVE>";

	/**
	 * Builds one ARGUMENT element. SRC says where the value comes from; a VALUE element is written
	 * only for a non-null value, as for the CONSTANT objName, and the other sources leave it out.
	 */
	private static String argument(String src, String name, String value)
	{
		return "<ARGUMENT SRC=\"" + src + "\" NAME=\"" + name + "\"><TYPE>java.lang.String</TYPE>" + (value == null ? "" : "<VALUE>" + value + "</VALUE>") + "</ARGUMENT>";
	}

	@BeforeAll
	public static void setUp() throws Exception
	{
		WebAppTestServer.addUser("CALUSER", "pw");
		// E200 appears in the lock message checked later, en and US select the file
		// plancal_en_US_DataProvider.xml, and profile SALES decides the rights in the last test.
		TestData.execute("UPDATE USERS SET EMP_CODE = 'E200', USER_LANG = 'en', USER_COUNTRY = 'US', PROFILE_ID = 'SALES', USR_LEV = '1' WHERE CODE = 'CALUSER'");
		client = WebAppTestServer.login("CALUSER", "pw");
		File setting = new File(CommonConstants.JBOSSHOME, "setting");
		setting.mkdirs();
		// The DOCTYPE declares NODE_ID as an ID attribute so that a DOM lookup by id finds these
		// elements. COLOR_MAP gives status C the color #00AA00, and other events fall back to
		// BACKGROUND_COLOR. The three *_ADD_DP names feed GET_OBJNAME, and USE_PLUGIN is what
		// GET_ADD_EVENT returns.
		Files.writeString(new File(setting, "plancal_en_US_DataProvider.xml").toPath(), "<?xml version=\"1.0\"?><!DOCTYPE DATA_PROVIDERS [<!ATTLIST DATA_SOURCE NODE_ID ID #IMPLIED>"
			+ "<!ATTLIST CHANGE_HANDLER NODE_ID ID #IMPLIED>]><DATA_PROVIDERS><DATA_PROVIDER DISPLAY_NAME=\"Visits\" PROVIDER_ID=\"visit\">"
			+ "<DATA_SOURCE NODE_ID=\"visit_DS\">" + COMPONENT + "<METHOD_NAME>getData</METHOD_NAME><BACKGROUND_COLOR>#336699</BACKGROUND_COLOR><COLOR_FIELD_NAME>status</COLOR_FIELD_NAME>"
			+ "<COLOR_MAP><COLOR><CODE>C</CODE><COLOR_VALUE>#00AA00</COLOR_VALUE></COLOR></COLOR_MAP><ARGUMENTS>" + argument("CONSTANT", "objName", "plancal")
			+ argument("SESSION", "fromDate", null) + argument("SESSION", "toDate", null) + argument("USER_INFO", "loginCode", null) + "</ARGUMENTS></DATA_SOURCE>"
			+ "<CHANGE_HANDLER NODE_ID=\"plancal_CH\">" + COMPONENT + "<METHOD_NAME>moveVisit</METHOD_NAME><ARGUMENTS>" + argument("DATA", "PRIMARY_KEY_VALUE", null)
			+ argument("DATA", "START_DATE_VALUE", null) + argument("DATA", "START_TIME_VALUE", null) + "</ARGUMENTS></CHANGE_HANDLER>"
			+ "<CHANGE_HANDLER NODE_ID=\"plancal_DL\">" + COMPONENT + "<METHOD_NAME>deleteVisit</METHOD_NAME><ARGUMENTS>" + argument("DATA", "PRIMARY_KEY_VALUE", null) + "</ARGUMENTS></CHANGE_HANDLER>"
			+ "<CHANGE_HANDLER NODE_ID=\"plancal_DL_TRAN\">" + COMPONENT + "<METHOD_NAME>deleteLine</METHOD_NAME><ARGUMENTS>" + argument("DATA", "PRIMARY_KEY_VALUE", null)
			+ argument("DATA", "LINE_NO", null) + "</ARGUMENTS></CHANGE_HANDLER></DATA_PROVIDER>"
			+ "<PREV_ADD_DP>visit_past</PREV_ADD_DP><CURR_ADD_DP>visit_today</CURR_ADD_DP><AFTER_ADD_DP>visit_next</AFTER_ADD_DP><USE_PLUGIN>calendar-plugin</USE_PLUGIN></DATA_PROVIDERS>");
		// The monthly stylesheet turns each root/item into a planData entry with its start date
		// and text; the monthly test reads the result.
		File xsl = new File(CommonConstants.APPLICATION_CONTEXT, "planner/xsl");
		Files.writeString(new File(xsl, "MonthlyData_plancal.xsl").toPath(), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
			+ "<xsl:template match=\"/root\">var planData = [<xsl:for-each select=\"item\">{date: \"<xsl:value-of select=\"eventStartDate\"/>\", text: \"<xsl:value-of select=\"text\"/>\"},</xsl:for-each>];</xsl:template></xsl:stylesheet>");
		// An empty stylesheet whose text the GET_ACTIONS answer must end with.
		Files.writeString(new File(xsl, "PLANCAL_WS.xsl").toPath(), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"/>");
		TestData.execute("CREATE TABLE PLAN_VISITS (VISIT_ID VARCHAR2(10), SPRS VARCHAR2(20), VISIT_DATE TIMESTAMP, CUST_CODE VARCHAR2(20), STATUS CHAR(1))");
		TestData.execute("CREATE TABLE PLAN_VISIT_LINES (VISIT_ID VARCHAR2(10), LINE_NO VARCHAR2(3))");
		// V1 has status C and the rest P. V1 to V3 fall in the requested month, V4 and V5 in the
		// next one, and V6 exists only as a line.
		TestData.execute("INSERT INTO PLAN_VISITS VALUES ('V1', 'CALUSER', TIMESTAMP '2024-03-05 10:00:00', 'C1', 'C')");
		TestData.execute("INSERT INTO PLAN_VISITS VALUES ('V2', 'CALUSER', TIMESTAMP '2024-03-04 15:00:00', 'C2', 'P')");
		TestData.execute("INSERT INTO PLAN_VISITS VALUES ('V3', 'CALUSER', TIMESTAMP '2024-03-20 09:00:00', 'C3', 'P')");
		TestData.execute("INSERT INTO PLAN_VISITS VALUES ('V4', 'CALUSER', TIMESTAMP '2024-04-10 10:00:00', 'C4', 'P')");
		TestData.execute("INSERT INTO PLAN_VISITS VALUES ('V5', 'CALUSER', TIMESTAMP '2024-04-11 10:00:00', 'C5', 'P')");
		TestData.execute("INSERT INTO PLAN_VISIT_LINES VALUES ('V6', '1')");
		// Registers the pre_ds_validate event of plancal to method preDsValidate through service
		// code PLAN_DSVAL.
		TestData.execute("INSERT INTO SYSTEM_EVENTS (OBJ_NAME, EVENT_CODE, COMP_TYPE, COMP_NAME, SERVICE_CODE) VALUES ('plancal', 'pre_ds_validate', 'JB', 'ibase.webService.PlanDataComponent', 'PLAN_DSVAL')");
		TestData.execute("INSERT INTO SYSTEM_EVENT_SERVICES (SERVICE_CODE, METHOD_NAME) VALUES ('PLAN_DSVAL', 'preDsValidate')");
	}

	/**
	 * The map is copied because Map.of is immutable, then calObjName is added to every request.
	 */
	private static HttpResponse<String> call(Map<String, String> params) throws Exception
	{
		Map<String, String> form = new HashMap<String, String>(params);
		form.put("calObjName", "plancal");
		return WebAppTestServer.post(client, "/CalenderContolServlet", form);
	}

	/**
	 * Month is fixed at 03 and VIEW_MODE at G; only the target, year, day and user argument vary.
	 */
	private static String getData(String target, String year, String day, String userArg) throws Exception
	{
		return call(Map.of("ACTION", "GET_DATA", "year", year, "month", "03", "day", day, "TARGET", target, "VIEW_MODE", "G", "userArg", userArg)).body();
	}

	@Test
	public void getDataWeeklyAndDailyAnswersTheSortedItemsInASessionFile() throws Exception
	{
		// The weekly answer names a file under the session cache. V2 starts earlier than V1, so it
		// comes first, and each event's bgColor follows its status.
		String weekly = getData("WEEKLY", "2024", "04", "mode=OPEN");
		String filePath = weekly.replaceAll("(?s).*<file_path>([^<]*)</file_path>.*", "$1");
		assertTrue(filePath.startsWith("/ibase/temp/session_cache/") && weekly.indexOf("plancal_V2") < weekly.indexOf("plancal_V1"), weekly);
		assertTrue(weekly.contains("<bgColor>#00AA00</bgColor>") && weekly.contains("<bgColor>#336699</bgColor>"), weekly);
		// The /ibase prefix is removed because client paths are relative to the web application.
		String cached = WebAppTestServer.get(client, filePath.substring("/ibase".length())).body();
		assertTrue(cached.indexOf("plancal_V2") < cached.indexOf("plancal_V1"), cached);

		// The daily view for day 05 holds only V1.
		String daily = getData("DAILY", "2024", "05", "mode=OPEN");
		assertTrue(daily.contains("plancal_V1") && !daily.contains("plancal_V2"), daily);
		// Year 1999 and mode LOCKED each answer with a message text instead of data.
		assertTrue(getData("WEEKLY", "1999", "04", "mode=OPEN").contains("The calendar of 1999 is closed"));
		assertTrue(getData("WEEKLY", "2024", "04", "mode=LOCKED").contains("The plan of E200 is locked"));
	}

	@Test
	public void getDataPutsANumericUserArgumentListIntoTheCondition() throws Exception
	{
		// A second object, planarg, has a user argument visit_no with column VISIT_NO, expression
		// in, type NUMBER and default value 1. The userArg visit_no=1,3 overrides the default, so
		// the condition keeps V1 and V3 and drops V2.
		Files.writeString(new File(CommonConstants.JBOSSHOME, "setting/planarg_en_US_DataProvider.xml").toPath(), "<?xml version=\"1.0\"?><!DOCTYPE DATA_PROVIDERS [<!ATTLIST DATA_SOURCE NODE_ID ID #IMPLIED>"
			+ "<!ATTLIST USER_ARGUMENTS NODE_ID ID #IMPLIED>]><DATA_PROVIDERS><DATA_PROVIDER DISPLAY_NAME=\"Visits by number\" PROVIDER_ID=\"numbered\"><DATA_SOURCE NODE_ID=\"numbered_DS\">" + COMPONENT
			+ "<METHOD_NAME>getVisitsWhere</METHOD_NAME><ARGUMENTS>" + argument("CONSTANT", "objName", "planarg") + argument("USER_ARGUMENTS", "condition", null) + "</ARGUMENTS>"
			+ "<USER_ARGUMENTS NODE_ID=\"numbered_DS_UA\"><USER_ARGUMENT DB_NAME=\"VISIT_NO\" EXPR=\"in\" DB_TYPE=\"NUMBER\" NODE_ID=\"visit_no\"><VALUE>1</VALUE></USER_ARGUMENT>"
			+ "</USER_ARGUMENTS></DATA_SOURCE></DATA_PROVIDER></DATA_PROVIDERS>");
		// VISIT_NO is taken from the digits of VISIT_ID, so V1 gets 1 and V3 gets 3.
		TestData.execute("ALTER TABLE PLAN_VISITS ADD VISIT_NO NUMBER(4)");
		TestData.execute("UPDATE PLAN_VISITS SET VISIT_NO = TO_NUMBER(SUBSTR(VISIT_ID, 2))");
		String data = WebAppTestServer.post(client, "/CalenderContolServlet", Map.of("ACTION", "GET_DATA", "calObjName", "planarg", "year", "2024", "month", "03", "day", "04",
			"TARGET", "WEEKLY", "userArg", "visit_no=1,3")).body();
		assertTrue(data.contains("planarg_V1") && data.contains("planarg_V3") && !data.contains("planarg_V2"), data);
	}

	@Test
	public void getDataMonthlyRedirectsToTheMonthlyView() throws Exception
	{
		// MONTHLY answers with a 302 redirect to MonthlyPlanner.jsp; the page then shows the
		// visits of the requested month through the monthly stylesheet and leaves out V4 of the
		// next month.
		HttpResponse<String> redirect = call(Map.of("ACTION", "GET_DATA", "year", "2024", "month", "03", "day", "01", "TARGET", "MONTHLY", "userArg", "mode=OPEN"));
		assertEquals(302, redirect.statusCode());
		String location = redirect.headers().firstValue("Location").get();
		assertTrue(location.contains("/ibase/planner/jsp/MonthlyPlanner.jsp?calObjName=plancal&curMonth=2024-03&dataFileName=data"), location);
		String page = WebAppTestServer.get(client, location.substring(location.indexOf("/planner/"))).body();
		assertTrue(page.contains("Plan of 2024-03") && page.contains("{date: \"05/03/24 10:00:00\", text: \"Visit C1\"}") && page.contains("Visit C3") && !page.contains("Visit C4"), page);
	}

	@Test
	public void changeHandlersMoveAndDeleteEventsAndLines() throws Exception
	{
		getData("WEEKLY", "2024", "04", "mode=OPEN");
		// The id is the object name, an underscore and the key. SAVE_DATA runs the plancal_CH
		// handler moveVisit, and the table shows the new start time.
		assertEquals("<root><result>moved V4</result></root>", call(Map.of("ACTION", "SAVE_DATA", "id", "plancal_V4", "eventStartDate", "12-04-2024 09:30:00", "eventEndDate", "12-04-2024 10:30:00")).body());
		assertEquals("2024-04-12 09:30:00", new CommonDBAccessEJB().getDBColumnValue("PLAN_VISITS", "TO_CHAR(VISIT_DATE, 'YYYY-MM-DD HH24:MI:SS')", "WHERE VISIT_ID = 'V4'"));
		// DEL_DATA runs the plancal_DL handler deleteVisit with the key V5.
		assertEquals("<root><result>deleted V5</result></root>", call(Map.of("ACTION", "DEL_DATA", "id", "plancal_V5")).body());
		assertEquals("0", new CommonDBAccessEJB().getDBColumnValue("PLAN_VISITS", "COUNT(*)", "WHERE VISIT_ID = 'V5'"));
		// DEL_TRAN passes pkValues and lineNo to the plancal_DL_TRAN handler deleteLine.
		String deleted = call(Map.of("ACTION", "DEL_TRAN", "OBJ_NAME", "plancal", "pkValues", "V6", "lineNo", "1")).body();
		assertEquals("<root><result>deleted line 1 of V6</result></root>", deleted);
		assertEquals("0", new CommonDBAccessEJB().getDBColumnValue("PLAN_VISIT_LINES", "COUNT(*)", "WHERE VISIT_ID = 'V6'"));
	}

	@Test
	public void dataProviderDocIsTheUsersCopyOfTheTemplate() throws Exception
	{
		// The answer is the provider XML, and a copy of the file is written under resource/<user>/
		// with the same name, even for user CALVIEW, who never logged in.
		String doc = call(Map.of("ACTION", "DATA_PROVIDER_DOC", "user", "CALUSER")).body();
		assertTrue(doc.contains("<DATA_SOURCE NODE_ID=\"visit_DS\">"), doc);
		assertTrue(new File(CommonConstants.JBOSSHOME, "resource/CALUSER/plancal_en_US_DataProvider.xml").exists());
		call(Map.of("ACTION", "DATA_PROVIDER_DOC", "user", "CALVIEW"));
		assertTrue(new File(CommonConstants.JBOSSHOME, "resource/CALVIEW/plancal_en_US_DataProvider.xml").exists());
	}

	@Test
	public void browDataDefObjNameActionsAndAddEvent() throws Exception
	{
		// SALES holds rights AE, so only action A (Approve) qualifies and X (Cancel) is left out;
		// the link row is for form 1.
		TestData.execute("INSERT INTO TRANSETUP (TRAN_WINDOW, BROW_DATA_DEF) VALUES ('w_plancal', 'VISIT_ID,CUST_CODE')");
		TestData.execute("INSERT INTO OBJ_ACTIONS (OBJ_NAME, ACTION_ID, TITLE, SERVICE_CODE, RIGHTS_CHAR) VALUES ('plancal', 'A', 'Approve', 'plan_aprv', 'A')");
		TestData.execute("INSERT INTO OBJ_ACTIONS (OBJ_NAME, ACTION_ID, TITLE, SERVICE_CODE, RIGHTS_CHAR) VALUES ('plancal', 'X', 'Cancel', 'plan_cancel', 'X')");
		TestData.execute("INSERT INTO USER_RIGHTS (PROFILE_ID, OBJ_NAME, RIGHTS) VALUES ('SALES', 'plancal', 'AE')");
		TestData.execute("INSERT INTO OBJ_LINKS (OBJ_NAME, FORM_NO, LINK_ID, TITLE, LINK_URI) VALUES ('plancal', '1', 'CUST', 'Customer', '/ibase/customer')");

		assertEquals("VISIT_ID,CUST_CODE", call(Map.of("ACTION", "GET_BROW_DATA_DEF")).body());
		// An event later than the current time maps to AFTER_ADD_DP (visit_next), and an event at
		// the same time maps to CURR_ADD_DP (visit_today).
		assertEquals("visit_next", call(Map.of("ACTION", "GET_OBJNAME", "VIEW_MODE", "G", "currDate", "04-03-2024 10:00:00", "eventDate", "05-03-2024 10:00:00")).body());
		assertEquals("visit_today", call(Map.of("ACTION", "GET_OBJNAME", "VIEW_MODE", "G", "currDate", "05-03-2024 10:00:00", "eventDate", "05-03-2024 10:00:00")).body());
		// The answer is the Actions XML, then _SEP_ and the Links XML, then ~~ and the text of
		// PLANCAL_WS.xsl.
		String actions = call(Map.of("ACTION", "GET_ACTIONS", "editorObjName", "plancal", "CalledFrm", "CompHandler")).body();
		assertTrue(actions.startsWith("<Actions><Action><ACTION_ID><![CDATA[A]]></ACTION_ID><TITLE><![CDATA[Approve]]></TITLE>") && !actions.contains("Cancel"), actions);
		assertTrue(actions.contains("_SEP_<Links><Link><LINK_ID><![CDATA[CUST]]></LINK_ID>") && actions.endsWith("~~<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"/>"), actions);
		// Returns the USE_PLUGIN value from the provider file.
		assertEquals("calendar-plugin", call(Map.of("ACTION", "GET_ADD_EVENT")).body());
	}
}
