/*
 * Tests the data model component, which runs configured queries, pop-up helps or service calls for
 * a user's objects and writes the results to files under the temp folder. It also logs each
 * download per user and marks those downloads dirty when the source data changes. setUp starts a
 * push notification stub and gives user DMUSER a profile with rights to the menu entry of object
 * dmorder. It then creates a small item table and four models used by dmorder, and looks the
 * component up through JNDI. Downloaded files are read back through served. Where the log or dirty
 * flags are checked, each test downloads for its own user, since all tests share the tables.
 */
package ibase.webitm.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.naming.InitialContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.AppConnectParm;
import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;
import stubs.PushNotificationService;

public class E12DataModelComponentTest
{
	private static UserInfoBean userInfo;
	private static E12DataModelComponentLocal dataModelLocal;
	private static PushNotificationService push;

	@BeforeAll
	public static void setUp() throws Exception
	{
		push = new PushNotificationService(0);
		System.setProperty("PUSH_SERVICE_URL", "http://localhost:" + push.getPort() + "/push");
		userInfo = TestData.userInfo("DMUSER", "ENT1");
		TestData.execute("UPDATE USERS SET PROFILE_ID = 'SALES', USR_LEV = '1' WHERE CODE = 'DMUSER'");
		// The bean is built again after the update so that it carries the SALES profile and level.
		userInfo = TestData.userInfo("DMUSER", "ENT1");
		// This menu entry has MOB_DEPLOY Y, unlike the entries the web download test adds later.
		// USER_RIGHTS grants SALES the same menu position.
		TestData.execute("INSERT INTO ITM2MENU (APPLICATION, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, WIN_NAME, OBJ_TYPE, MOB_DEPLOY) VALUES ('SAL', 1, 1, 1, 0, 0, 'w_dmorder', 'T', 'Y')");
		TestData.execute("INSERT INTO USER_RIGHTS (PROFILE_ID, APPLICATION, MENU_ROW, MENU_COL, MENU_SUBCOL, LEVEL_4, LEVEL_5) VALUES ('SALES', 'SAL', 1, 1, 1, 0, 0)");
		TestData.execute("CREATE TABLE DM_ITEM (ITEM_CODE VARCHAR2(20), DESCR VARCHAR2(60), ITEM_SER VARCHAR2(10))");
		TestData.execute("INSERT INTO DM_ITEM VALUES ('I1', 'Bolt', 'FG'), ('I2', 'Nut', 'FG'), ('I3', 'Oil', 'RM')");
		// Each row holds the model, data source, source detail, source input, scope name and
		// format. The two SQL models differ only in format, ITEM_POP has no SQL, and TARGETS names
		// a service code.
		String[][] models = { { "ITEMS", "S", "SELECT ITEM_CODE, DESCR FROM DM_ITEM WHERE ITEM_SER = ? ORDER BY ITEM_CODE", "x:item_ser", "item_ser", "xml" },
			{ "ITEMS_JSON", "S", "SELECT ITEM_CODE, DESCR FROM DM_ITEM WHERE ITEM_SER = ? ORDER BY ITEM_CODE", "x:item_ser", "item_ser", "json" },
			{ "ITEM_POP", "S", "", "enterprise", "", "json" }, { "TARGETS", "B", "DM_TARGET", "", "region", "json" } };
		for (String[] model : models)
		{
			TestData.execute("INSERT INTO DATA_MODEL (DATA_MODEL, DESCR, DATA_SOURCE, SOURCE_DET, SOURCE_INPUT, SCOPE_NAME, FORMAT, VALID_DAYS) VALUES (?, ?, ?, ?, ?, ?, ?, 7)",
				model[0], model[0] + " model", model[1], model[2], model[3], model[4], model[5]);
			// Only ITEM_POP is tied to a field, item_code, with pop-up help w_dmitem, whose SQL
			// supplies that model's data.
			TestData.execute("INSERT INTO DATA_MODEL_USE (DATA_MODEL, OBJ_NAME, FIELD_NAME, POPHELP, IS_CRITICAL) VALUES (?, 'dmorder', ?, ?, 'N')",
				model[0], "ITEM_POP".equals(model[0]) ? "item_code" : null, "ITEM_POP".equals(model[0]) ? "w_dmitem" : null);
		}
		// This input row ties ITEMS to object dmitem, the object findDirtyDataModels is later
		// called with.
		TestData.execute("INSERT INTO DATA_MODEL_INPUT (DATA_MODEL, OBJ_NAME) VALUES ('ITEMS', 'dmitem')");
		// The pop-up SQL's only condition is that the bound value is not null, so it returns all
		// three items.
		TestData.execute("INSERT INTO POPHELP (MOD_NAME, FIELD_NAME, SQL_STR) VALUES ('w_dmitem', 'item_code', 'SELECT ITEM_CODE, DESCR FROM DM_ITEM WHERE ? IS NOT NULL ORDER BY ITEM_CODE')");
		// The service code DM_TARGET named by TARGETS leads to dmorder's get_scope_data event,
		// which ScopeDataComponent's getScopeData handles.
		TestData.execute("INSERT INTO SYSTEM_EVENTS (OBJ_NAME, EVENT_CODE, COMP_TYPE, COMP_NAME, SERVICE_CODE, EVENT_CONTEXT) VALUES ('dmorder', 'get_scope_data', 'JB', 'ibase.webitm.ejb.ScopeDataComponent', 'DM_TARGET', '1')");
		TestData.execute("INSERT INTO SYSTEM_EVENT_SERVICES (SERVICE_CODE, METHOD_NAME) VALUES ('DM_TARGET', 'getScopeData')");
		dataModelLocal = (E12DataModelComponentLocal) new InitialContext(new AppConnectParm().getProperty()).lookup("ibase/E12DataModelComponent/local");
	}

	@AfterAll
	public static void stop()
	{
		push.stop();
		System.clearProperty("PUSH_SERVICE_URL");
	}

	private static String served(String url) throws Exception
	{
		// The part of the URL after /temp/ is a path under RIA_HDR_DATA_XMLFILE. The offset 6 is
		// the length of /temp/, so /ibase/temp/SCOPE_DATA/DMUSER/x.xml maps to
		// SCOPE_DATA/DMUSER/x.xml there.
		return Files.readString(new File(CommonConstants.RIA_HDR_DATA_XMLFILE, url.substring(url.indexOf("/temp/") + 6)).toPath());
	}

	@Test
	public void downloadsOneModelToAFileWithAndWithoutAScope() throws Exception
	{
		String answer = dataModelLocal.prepareDataModeldetails("DMUSER", "SALES", "SAL", true, userInfo, "ITEMS", "item_ser=FG");
		// The answer is the file URL, then ~#, then the model list.
		String url = answer.substring(0, answer.indexOf("~#"));
		// The file name joins the model name and the scope with an underscore.
		assertTrue(url.startsWith("/ibase/temp/SCOPE_DATA/DMUSER/ITEMS_item_ser=FG.xml"), answer);
		String xml = served(url);
		assertTrue(xml.contains("<ITEM_CODE><![CDATA[I1]]></ITEM_CODE>") && xml.contains("I2") && !xml.contains("I3"), xml);
		// A fresh download is logged in DATA_MODEL_USER with IS_DIRTY F.
		assertEquals("F", new CommonDBAccessEJB().getDBColumnValue("DATA_MODEL_USER", "IS_DIRTY", "WHERE DATA_MODEL = 'ITEMS' AND USER_CODE = 'DMUSER'"));

		answer = dataModelLocal.prepareDataModeldetails("DMUSER", "SALES", "SAL", true, userInfo, "ITEMS_JSON", "item_ser=RM");
		// The RM scope keeps only the one RM item.
		JSONArray rows = new JSONArray(served(answer.substring(0, answer.indexOf("~#"))));
		assertEquals("Oil", rows.getJSONObject(0).getString("DESCR"));
	}

	@Test
	public void downloadsEveryModelTheUserMayUse() throws Exception
	{
		// An empty model and scope mean every model dmorder uses. The URLs are joined with
		// ~~SEP~~, and each model name in the list ends with a comma.
		String answer = dataModelLocal.prepareDataModeldetails("DMUSER", "SALES", "SAL", true, userInfo, "", "");
		String[] urls = answer.substring(0, answer.indexOf("~#")).split("~~SEP~~");
		assertEquals(4, urls.length, answer);
		String models = answer.substring(answer.indexOf("~#") + 2);
		for (String model : new String[] { "ITEMS,", "ITEMS_JSON,", "ITEM_POP,", "TARGETS," })
		{
			assertTrue(models.contains(model), answer);
		}
		for (String url : urls)
		{
			if (url.contains("ITEM_POP"))
			{
				// ITEM_POP yields all three items from its pop-up SQL.
				assertEquals(3, new JSONArray(served(url)).length());
			}
			if (url.contains("TARGETS"))
			{
				assertEquals("DMUSER", new JSONArray(served(url)).getJSONObject(0).getString("sales_pers"));
			}
		}
	}

	@Test
	public void oneModelsDataInlineAsJson() throws Exception
	{
		E12DataModelComponent dataModel = (E12DataModelComponent) dataModelLocal;
		// The inline form returns a status and the rows under data_model_value.values; the TARGETS
		// row carries the requested region.
		JSONObject targets = new JSONObject(dataModel.prepareDataModelDetailsJSON("DMUSER", "SALES", "SAL", true, userInfo, "TARGETS", "region=North", "JSON", "A"));
		assertEquals("success", targets.getString("status"));
		assertEquals("North", targets.getJSONObject("data_model_value").getJSONArray("values").getJSONObject(0).getString("region"));
		JSONObject items = new JSONObject(dataModel.prepareDataModelDetailsJSON("DMUSER", "SALES", "SAL", true, userInfo, "ITEMS_JSON", "item_ser=FG", "JSON", "A"));
		assertEquals("success", items.getString("status"), items.toString());
		assertEquals(2, items.getJSONObject("data_model_value").getJSONArray("values").length());
		JSONObject xmlItems = new JSONObject(dataModel.prepareDataModelDetailsJSON("DMUSER", "SALES", "SAL", true, userInfo, "ITEMS", "item_ser=FG", "JSON", "A"));
		assertEquals("success", xmlItems.getString("status"), xmlItems.toString());
		// An XML model's data comes back converted to JSON, so the first detail row sits under
		// DocumentRoot/group0/Header0/Details.
		assertEquals("Bolt", xmlItems.query("/data_model_value/DocumentRoot/group0/Header0/Details/Detail/0/DESCR"));
	}

	@Test
	public void oneModelThroughTheApiGivesItsFile() throws Exception
	{
		// The API form returns, before the ~#, a JSON array with one entry per model that carries
		// status and file_path.
		String answer = ((E12DataModelComponent) dataModelLocal).prepareDataModeldetail("DMUSER", "SALES", "SAL", true, userInfo, "ITEMS_JSON", "item_ser=FG", "JSON", "A");
		JSONObject detail = new JSONArray(answer.substring(0, answer.indexOf("~#"))).getJSONObject(0);
		assertEquals("success", detail.getString("status"), answer);
		assertEquals(2, new JSONArray(served(detail.getString("file_path"))).length());
	}

	@Test
	public void theWebDownloadGivesEachModelOfTheUsersObjectsOnce() throws Exception
	{
		// Neither entry sets MOB_DEPLOY, and w_dmwebrep has no model use row.
		TestData.execute("INSERT INTO ITM2MENU (APPLICATION, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, WIN_NAME, OBJ_TYPE) VALUES ('SAL', 2, 1, 1, 0, 0, 'w_dmweb', 'T'), ('SAL', 3, 1, 1, 0, 0, 'w_dmwebrep', 'T')");
		TestData.execute("INSERT INTO USER_RIGHTS (PROFILE_ID, APPLICATION, MENU_ROW, MENU_COL, MENU_SUBCOL, LEVEL_4, LEVEL_5) VALUES ('SALES', 'SAL', 2, 1, 1, 0, 0), ('SALES', 'SAL', 3, 1, 1, 0, 0)");
		TestData.execute("INSERT INTO DATA_MODEL (DATA_MODEL, DESCR, DATA_SOURCE, SOURCE_DET, FORMAT, VALID_DAYS) VALUES ('WEB_ITEMS', 'Web items', 'W', 'SELECT ITEM_CODE FROM DM_ITEM ORDER BY ITEM_CODE', 'json', 7)");
		TestData.execute("INSERT INTO DATA_MODEL_USE (DATA_MODEL, OBJ_NAME, IS_CRITICAL) VALUES ('WEB_ITEMS', 'dmweb', 'N')");
		// With the mobile flag false, the answer lists WEB_ITEMS alone and only once, and none of
		// dmorder's models appear.
		String answer = dataModelLocal.prepareDataModeldetails("DMUSER", "SALES", "SAL", false, userInfo, "", "");
		assertEquals("WEB_ITEMS,", answer.substring(answer.indexOf("~#") + 2), answer);
		// The first URL's file holds all three items, since the query has no filter.
		assertEquals(3, new JSONArray(served(answer.substring(0, answer.indexOf("~~SEP~~")))).length());
	}

	@Test
	public void aDownloadThatCannotBeWrittenFails() throws Exception
	{
		// a file stands where the user's download folder would be made
		File userFolder = new File(CommonConstants.RIA_HDR_DATA_XMLFILE, "SCOPE_DATA/DMBLOCKED");
		userFolder.getParentFile().mkdirs();
		Files.writeString(userFolder.toPath(), "");
		UserInfoBean blocked = TestData.userInfo("DMBLOCKED", "ENT1");
		// The user's folder cannot be created because a file holds its path, so the download
		// throws ITMException instead of returning a URL.
		assertThrows(ITMException.class, () -> dataModelLocal.prepareDataModeldetails("DMBLOCKED", "SALES", "SAL", true, blocked, "ITEMS", "item_ser=FG"));
	}

	@Test
	public void listsTheModelsMetadata() throws Exception
	{
		// An empty model and scope with the JSON type give the metadata of all four models under
		// root.data_model.
		JSONArray models = new JSONObject(((E12DataModelComponent) dataModelLocal).prepareDataModeldetail("DMUSER", "SALES", "SAL", true, userInfo, "", "", "JSON", "A"))
			.getJSONObject("root").getJSONArray("data_model");
		assertEquals(4, models.length());
		for (int ctr = 0; ctr < models.length(); ctr++)
		{
			if ("ITEM_POP".equals(models.getJSONObject(ctr).getString("data_model")))
			{
				assertEquals("w_dmitem", models.getJSONObject(ctr).getString("pophelp"));
				// valid_days is the VALID_DAYS of 7 inserted in setUp.
				assertEquals(7, models.getJSONObject(ctr).getInt("valid_days"));
			}
		}
	}

	@Test
	public void theUsersDownloadLogAndOfflineObjects() throws Exception
	{
		// This TRANSETUP row with CACHE_OPT 2 is what puts dmvisit, without its w_ prefix, after
		// the log.
		TestData.execute("INSERT INTO TRANSETUP (TRAN_WINDOW, CACHE_OPT) VALUES ('w_dmvisit', '2')");
		dataModelLocal.prepareDataModeldetails("DMLOG", "SALES", "SAL", true, TestData.userInfo("DMLOG", "ENT1"), "ITEMS", "item_ser=FG");
		// The log names each model the user downloaded, with or without CDATA around the name.
		String log = dataModelLocal.getUserDataModelLog("DMLOG", userInfo.getTransDB());
		assertTrue(log.contains("<data_model_name><![CDATA[ITEMS]]></data_model_name>") || log.contains("<data_model_name>ITEMS</data_model_name>"), log);
		assertTrue(log.endsWith("~@!~dmvisit@#"), log);
	}

	@Test
	public void changedDataMarksModelsDirtyAndNotifiesTheirUsers() throws Exception
	{
		// Two users hold ITEMS, one for the FG scope and one for the RM scope.
		dataModelLocal.prepareDataModeldetails("DMDIRTY", "SALES", "SAL", true, TestData.userInfo("DMDIRTY", "ENT1"), "ITEMS", "item_ser=FG");
		dataModelLocal.prepareDataModeldetails("DMOTHER", "SALES", "SAL", true, TestData.userInfo("DMOTHER", "ENT1"), "ITEMS", "item_ser=RM");
		// A change to dmitem data with item_ser FG is matched against the ITEMS input row.
		dataModelLocal.findDirtyDataModels("dmitem", "<Root><Detail1><item_ser>FG</item_ser></Detail1></Root>", 1, userInfo);
		assertEquals("T", new CommonDBAccessEJB().getDBColumnValue("DATA_MODEL_USER", "IS_DIRTY", "WHERE DATA_MODEL = 'ITEMS' AND USER_CODE = 'DMDIRTY'"));
		// The push stub records each notification's message and user list; the newest one is
		// checked.
		JSONObject notification = push.getReceived().get(push.getReceived().size() - 1);
		assertEquals("Data for data model ITEMS is changed. Do you want to update ? ", notification.getString("message"));
		assertTrue(notification.getJSONArray("users").toList().contains("DMDIRTY"));
		// a user holding the model for another scope value keeps it
		assertEquals("F", new CommonDBAccessEJB().getDBColumnValue("DATA_MODEL_USER", "IS_DIRTY", "WHERE DATA_MODEL = 'ITEMS' AND USER_CODE = 'DMOTHER'"));
		assertFalse(notification.getJSONArray("users").toList().contains("DMOTHER"));
	}
}
