/*
 * Tests the content library DAO against the shared test database. setUp stores four documents with
 * their owners, a share of D2 to U1, transaction links from D1 and D4, a reference series
 * description, order header and line tables with popup SQL and layouts, and the menu and setup
 * rows that tie window w_sord to series S-ORD. It also enables Hibernate statistics so that most
 * tests can compare open sessions before and after their DAO calls and show that no session is
 * left open. Tests add their own documents, D5 to D7, so the shared ones keep their state.
 */
package ibase.hibernate.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.stat.Statistics;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.ejb.CommonDBAccessEJB;
import ibase.hibernate.bean.DocTransLink;
import ibase.hibernate.bean.UserDocContent;
import ibase.hibernate.utility.HibernateUtil;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

public class ContentLibraryDaoTest
{
	/**
	 * Name of the session factory, also passed as the database to the DAO calls that take one.
	 */
	private static final String DB = "DEFAULT";

	@BeforeAll
	public static void setUp() throws Exception
	{
		for (String[] doc : new String[][] { { "D1", "U1" }, { "D2", "U2" }, { "D3", "U1" }, { "D4", "U1" } })
		{
			TestData.execute("INSERT INTO DOC_CONTENTS (DOC_ID, DOC_NAME, DOC_PAGES, DOC_TYPE, ADD_USER, EXTRACTED_DATA) VALUES (?, ?, 2, 'pdf', ?, '{}')", doc[0], doc[0] + ".pdf", doc[1]);
			TestData.execute("INSERT INTO USER_DOC_CONTENTS (DOC_ID, USER_ID, DOC_STATUS, PINNED) VALUES (?, ?, 'A', 'N')", doc[0], doc[1]);
		}
		// USER_ID is the user the document is shared with and USER_ID_SHARED is the one sharing
		// it, so U1 sees U2's D2.
		TestData.execute("INSERT INTO SHARE_DOCS (DOC_ID, USER_ID, USER_ID_SHARED, SHARE_STATUS) VALUES ('D2', 'U1', 'U2', 'S')");
		TestData.execute("INSERT INTO DOC_TRANSACTION_LINK (DOC_ID, REF_SER, REF_ID, DOC_TYPE_ATTACH, FILE_TYPE_ATTACH, PAGE_INFO) VALUES ('D1', 'S-ORD', 'SO1', 'INV', 'pdf', '1')");
		TestData.execute("INSERT INTO DOC_TRANSACTION_LINK (DOC_ID, REF_SER, REF_ID, DOC_TYPE_ATTACH, FILE_TYPE_ATTACH, PAGE_INFO) VALUES ('D1', 'S-OLN', 'SO1:2', 'INV', 'pdf', '2')");
		TestData.execute("INSERT INTO DOC_TRANSACTION_LINK (DOC_ID, REF_SER, REF_ID, DOC_TYPE_ATTACH) VALUES ('D4', 'COLPST', 'P1', 'INV')");
		TestData.execute("INSERT INTO REFSER (REF_SER, DESCR) VALUES ('S-ORD', 'Sales orders')");
		TestData.execute("CREATE TABLE ORD (TRAN_ID VARCHAR2(10), CUST_CODE VARCHAR2(10))");
		TestData.execute("INSERT INTO ORD VALUES ('SO1', 'C1'), ('SO2', 'C2'), ('SO3', 'C3')");
		TestData.execute("CREATE TABLE ORDLINE (TRAN_ID VARCHAR2(10), LINE_NO VARCHAR2(3), ITEM VARCHAR2(10))");
		TestData.execute("INSERT INTO ORDLINE VALUES ('SO1', '1', 'I1'), ('SO1', '2', 'I2')");
		TestData.execute("INSERT INTO POPHELP (MOD_NAME, FIELD_NAME, SQL_STR, LAYOUT) VALUES ('W_SORD', 'TRAN_ID', 'SELECT O.TRAN_ID, O.CUST_CODE FROM ORD O', '<order/>')");
		TestData.execute("INSERT INTO POPHELP (MOD_NAME, FIELD_NAME, SQL_STR, LAYOUT) VALUES ('W_SORDLINE', 'TRAN_ID,LINE_NO', 'SELECT L.TRAN_ID, L.LINE_NO, L.ITEM FROM ORDLINE L', '<line/>')");
		TestData.execute("INSERT INTO OBJ_ATTACH_CONFIG (OBJ_NAME, DOC_TYPE) VALUES ('sord', 'INV'), ('content_library', 'INV')");
		TestData.execute("INSERT INTO ITM2MENU (WIN_NAME, DESCR, COMMENTS, ICON_PATH) VALUES ('w_sord', 'Sales order', 'Orders of customers', 'order.png')");
		TestData.execute("INSERT INTO TRANSETUP (TRAN_WINDOW, REF_SER, TABLE_NAME, TRAN_ID_COL) VALUES ('w_sord', 'S-ORD', 'ORD', 'TRAN_ID')");
		// Statistics only count opens and closes from this point on, so the tests compare counts
		// instead of expecting zero.
		HibernateUtil.getSessionFactory(DB).getStatistics().setStatisticsEnabled(true);
	}

	/** The sessions of the factory that are open now. */
	private static long openSessions()
	{
		Statistics statistics = HibernateUtil.getSessionFactory(DB).getStatistics();
		// Both counters only grow, so their difference stays right however many sessions earlier
		// tests used.
		return statistics.getSessionOpenCount() - statistics.getSessionCloseCount();
	}

	private static String value(String table, String column, String where) throws Exception
	{
		return new CommonDBAccessEJB().getDBColumnValue(table, column, where);
	}

	@Test
	public void listsAUsersOwnAndSharedDocumentsWithTheirDetailsAndReferences() throws Exception
	{
		long open = openSessions();
		ContentLibraryDao dao = new ContentLibraryDao();
		List<UserDocContent> docs = dao.getUserDocContent("U1", DB);
		Map<String, UserDocContent> docMap = new HashMap<String, UserDocContent>();
		for (UserDocContent doc : docs)
		{
			docMap.put(doc.getDocId(), doc);
		}
		assertTrue(docMap.keySet().containsAll(List.of("D1", "D2")), docMap.keySet().toString());

		// D1 has two link rows, S-ORD and S-OLN, so it carries two references. getReferences then
		// lists the series seen, giving S-OLN, which REFSER lacks, a default description.
		JSONArray details = dao.getUserDocContentsDetails(docMap, List.of("D1", "D4"), DB).getJSONArray("userDocContents");
		JSONObject d1 = details.getJSONObject(0);
		assertEquals("D1.pdf", d1.getString("docName"));
		assertEquals(2, d1.getJSONArray("REFERENCES").length());
		assertTrue(details.getJSONObject(1).getBoolean("isShared"));
		JSONArray references = dao.getReferences();
		assertEquals("Sales orders", references.getJSONObject(0).getString("refSerDescr"));
		assertEquals("No Description for S-OLN", references.getJSONObject(1).getString("refSerDescr"));
		assertEquals(open, openSessions(), "each query closes its session");
	}

	@Test
	public void pinsAndRecordsAccessDates() throws Exception
	{
		long open = openSessions();
		ContentLibraryDao dao = new ContentLibraryDao();
		// The flag PY sets PINNED to Y on that user's row.
		dao.updatePinned("D1", "PY", "U1", DB);
		assertEquals("Y", value("USER_DOC_CONTENTS", "PINNED", "WHERE DOC_ID = 'D1' AND USER_ID = 'U1'"));
		Date accessed = Timestamp.valueOf("2024-03-05 10:00:00");
		// One call sets the user's last access date and the other the general one, and both read
		// back as the same timestamp.
		dao.updateUserAccDate(accessed, "D1", "U1", DB);
		dao.updatGenAccDate(accessed, "D1", DB);
		assertEquals("2024-03-05 10:00:00", value("USER_DOC_CONTENTS", "TO_CHAR(LAST_USER_ACC_DATE, 'YYYY-MM-DD HH24:MI:SS')", "WHERE DOC_ID = 'D1'"));
		assertEquals("2024-03-05 10:00:00", value("USER_DOC_CONTENTS", "TO_CHAR(LAST_GEN_ACC_DATE, 'YYYY-MM-DD HH24:MI:SS')", "WHERE DOC_ID = 'D1'"));
		// The per-user lookup finds D1 for its owner U1 and returns null for U2, who has no row
		// for it.
		assertEquals("D1", dao.getUserDocContent("U1", "D1", DB).getDocId());
		assertNull(dao.getUserDocContent("U2", "D1", DB));
		assertEquals(open, openSessions(), "each query closes its session");
	}

	@Test
	public void savesDocumentTransactionLinks() throws Exception
	{
		DocTransLink inserted = new DocTransLink();
		inserted.setDocId("D3");
		inserted.setRefSer("S-ORD");
		inserted.setRefId("SO3");
		inserted.setDocTypeAttach("INV");
		inserted.setPageInfo("1");
		DocTransLink updated = new DocTransLink();
		updated.setDocId("D1");
		updated.setRefSer("S-ORD");
		updated.setRefId("SO1");
		updated.setPageInfo("3");
		// New links are inserted. Existing ones are found by document, series and reference id and
		// get the new page info, here changing from 1 to 3.
		new ContentLibraryDao().updateTransactionLink(new ArrayList<DocTransLink>(List.of(inserted)), new ArrayList<DocTransLink>(List.of(updated)), DB);
		assertEquals("1", value("DOC_TRANSACTION_LINK", "PAGE_INFO", "WHERE DOC_ID = 'D3' AND REF_ID = 'SO3'"));
		assertEquals("3", value("DOC_TRANSACTION_LINK", "PAGE_INFO", "WHERE DOC_ID = 'D1' AND REF_ID = 'SO1'"));

		List<DocTransLink> twice = new ArrayList<DocTransLink>();
		for (int ctr = 0; ctr < 2; ctr++)
		{
			DocTransLink link = new DocTransLink();
			link.setDocId("D3");
			link.setRefSer("S-ORD");
			link.setRefId("SO2");
			twice.add(link);
		}
		// The two identical links fail with an ITMException, and the zero count shows that the
		// first one was not kept either.
		assertThrows(ITMException.class, () -> new ContentLibraryDao().updateTransactionLink(twice, new ArrayList<DocTransLink>(), DB), "a link that cannot be saved is reported");
		assertEquals("0", value("DOC_TRANSACTION_LINK", "COUNT(*)", "WHERE DOC_ID = 'D3' AND REF_ID = 'SO2'"));
	}

	@Test
	public void deactivatesOrDeletesADocument() throws Exception
	{
		TestData.execute("INSERT INTO DOC_CONTENTS (DOC_ID, DOC_NAME) VALUES ('D5', 'unlinked.pdf'), ('D6', 'linked.pdf')");
		TestData.execute("INSERT INTO USER_DOC_CONTENTS (DOC_ID, USER_ID, DOC_STATUS) VALUES ('D5', 'U3', 'A'), ('D6', 'U3', 'A')");
		TestData.execute("INSERT INTO DOC_TRANSACTION_LINK (DOC_ID, REF_SER, REF_ID, DOC_TYPE_ATTACH) VALUES ('D6', 'S-ORD', 'SO2', 'INV')");
		long open = openSessions();
		ContentLibraryDao dao = new ContentLibraryDao();
		// D5 has no transaction link and its status becomes D, which the table also shows. D6 is
		// linked and its status becomes S.
		assertEquals("D", dao.deactivateDocContent("D5", "U3", DB).getDocStatus());
		assertEquals("S", dao.deactivateDocContent("D6", "U3", DB).getDocStatus());
		assertEquals("D", value("USER_DOC_CONTENTS", "DOC_STATUS", "WHERE DOC_ID = 'D5'"));
		// After the change, isDocExist is true for the linked D6 and false for D5.
		assertTrue(dao.isDocExist("D6", DB));
		assertFalse(dao.isDocExist("D5", DB));
		assertEquals(open, openSessions(), "each query closes its session");
	}

	@Test
	public void theObjectsOfADocumentTypeAndTheirTransactions() throws Exception
	{
		long open = openSessions();
		// INV is attached to both sord and content_library, yet one object comes back, described
		// from the w_sord menu row and counting D1's single S-ORD link.
		List<JSONObject> objects = new ContentLibraryDao().getAssociateData("INV", "D1", DB);
		assertEquals(1, objects.size());
		assertEquals("Sales order", objects.get(0).getString("descr"));
		assertEquals("S-ORD", objects.get(0).getString("ref_ser"));
		assertEquals("1", objects.get(0).getString("ref_ser_count"));

		// The POPHELP row of W_SORD supplies the template and the SQL. The linked order SO1 comes
		// back with its customer and the link's page info.
		JSONObject linked = new ContentLibraryDao().getTransDetails("D1", "INV", "S-ORD", DB, "sord", "ORD", "TRAN_ID");
		assertEquals("<order/>", linked.getString("template"));
		assertEquals("C1", linked.getJSONArray("data").getJSONObject(0).getString("cust_code"));
		assertEquals("1", linked.getJSONArray("data").getJSONObject(0).getString("@page_info"));
		// Repeating the call many times makes a connection kept by each call show up as a failure
		// on a later call, as the message says.
		for (int ctr = 0; ctr < 21; ctr++)
		{
			linked = new ContentLibraryDao().getTransDetails("D1", "INV", "S-ORD", DB, "sord", "ORD", "TRAN_ID");
		}
		assertEquals("C1", linked.getJSONArray("data").getJSONObject(0).getString("cust_code"), "each call gives its pooled connection back");
		JSONObject lines = new ContentLibraryDao().getTransDetails("D1", "INV", "S-OLN", DB, "sordline", "ORDLINE", "TRAN_ID,LINE_NO");
		assertEquals("I2", lines.getJSONArray("data").getJSONObject(0).getString("item"));

		// With SO as the search text, SO1 is already linked to D1 and is left out, so SO2 and SO3
		// remain, with SO2 first.
		JSONArray unlinked = new ContentLibraryDao().getNewTransctionList("INV", "SO", "D1", "S-ORD", DB, "sord", "ORD", "TRAN_ID").getJSONArray("details");
		assertEquals(2, unlinked.length());
		assertEquals("SO2", unlinked.getJSONObject(0).getString("@ref_id"));
		assertEquals(open, openSessions(), "each query closes its session");
	}

	@Test
	public void readsAnObjectLinkDefinition() throws Exception
	{
		TestData.execute("INSERT INTO OBJ_LINKS (OBJ_NAME, FORM_NO, TARGET_OBJ_NAME, LINK_TITLE, LINK_URI, LINK_ID) VALUES ('sord', '1', 'customer', 'Customer', '/customer', 'L1')");
		long open = openSessions();
		// Finds the link row from sord to customer and returns its target object and URI.
		JSONObject link = new ContentLibraryDao().getObjLinksDetails("sord", "customer", DB);
		assertEquals("customer", link.getString("TargetObject"));
		assertEquals("/customer", link.getString("LinkUri"));
		assertEquals(open, openSessions(), "the query closes its session");
	}

	@Test
	public void sharesADocumentAndReadsItsShareList() throws Exception
	{
		UserInfoBean owner = TestData.userInfo("OWNER", "ENT1");
		TestData.execute("INSERT INTO SHARE_DOCS (DOC_ID, USER_ID, USER_ID_SHARED, SHARE_STATUS) VALUES ('D7', 'OLDUSER', 'OWNER', 'S')");
		// MERGE keyed on MSG_NO keeps a single message row even if it already exists. Its
		// description is the text a successful share returns.
		TestData.execute("MERGE INTO MESSAGES (MSG_NO, MSG_STR, MSG_DESCR, MSG_TYPE) KEY (MSG_NO) VALUES ('VTCLSUASUC', 'Shared', 'The document is shared', 'S')");
		ContentLibraryDao dao = new ContentLibraryDao();
		// OLDUSER is missing from the new list, so its share turns to R. OWNER, the one sharing,
		// gets no row of its own, while U4 and U5 are stored with the remarks.
		String answer = dao.updateSharedUsersDetails(owner, "D7", "OWNER,U4,U5", "please review");
		assertEquals("The document is shared", new JSONObject(answer).getJSONObject("Root").getJSONObject("Errors").getJSONObject("error").getString("description"));
		assertEquals("R", value("SHARE_DOCS", "SHARE_STATUS", "WHERE DOC_ID = 'D7' AND USER_ID = 'OLDUSER'"));
		assertEquals("0", value("SHARE_DOCS", "COUNT(*)", "WHERE DOC_ID = 'D7' AND USER_ID = 'OWNER'"));
		JSONObject shares = new JSONObject(dao.getSharedUsersDetails(owner, "D7"));
		assertTrue(shares.getString("USERS_LIST").contains("U4") && shares.getString("USERS_LIST").contains("U5"), shares.toString());
		assertEquals("please review", shares.getString("REMARKS"));
		// A 501-character remark makes the update fail, and the answer names REMARKS.
		String failed = dao.updateSharedUsersDetails(owner, "D7", "U6", "x".repeat(501));
		assertTrue(failed.contains("REMARKS"), "a share that fails is reported: " + failed);
	}
}
