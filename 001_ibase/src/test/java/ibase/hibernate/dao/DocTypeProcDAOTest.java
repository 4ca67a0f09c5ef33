/*
 * Tests the DAO that stores a document type's processing setup per entity and file type, and reads
 * that setup back with defaults filled in. The shared setup inserts a PO document type, two
 * processing methods for it and one customer. The PO type's variables include one default from SQL
 * and one from a REST call, and the REST variable points at a local stub whose port is known only
 * at run time. The tests save an overview, check the stored columns, and then ask the DAO for
 * parameters, method lists, method templates and a customer's channel built from these rows.
 */
package ibase.hibernate.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.hibernate.stat.Statistics;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.ejb.CommonDBAccessEJB;
import ibase.hibernate.utility.HibernateUtil;
import ibase.utility.UserInfoBean;
import stubs.DefaultValueService;

public class DocTypeProcDAOTest
{
	private static UserInfoBean userInfo;
	private static DefaultValueService defaults;

	@BeforeAll
	public static void setUp() throws Exception
	{
		// Port 0 lets the stub take a free port; getPort is then spliced into the RestAPI
		// variable's def_source URL.
		defaults = new DefaultValueService(0);
		userInfo = TestData.userInfo("DOCUSER", "ENT9");
		// The SQL variable binds ent_code into its query, so for C1 it yields the customer's name.
		// The RestAPI variable maps ent_code to customer and the enterprise to enterprise, which
		// the test later finds as C1 and ENT9.
		String variables = "{\"header\":[{\"name\":\"customer_name\",\"type\":\"SQL\",\"def_source\":\"SELECT CUST_NAME FROM CUSTOMER WHERE CUST_CODE = ?\",\"def_source_input\":\"ent_code\"},"
			+ "{\"name\":\"discount\",\"type\":\"RestAPI\",\"def_source\":\"http://localhost:" + defaults.getPort() + "/discount\",\"def_source_input\":\"customer.ent_code:enterprise.enterprise\"}]}";
		TestData.execute("INSERT INTO DOC_TYPE (DOC_TYPE, DEF_PROC_MTD, AI_PROC_TEMPL, AI_PROC_VARIABLES) VALUES ('PO', 'OCR-AI', 'Read the purchase order', ?)", variables);
		TestData.execute("INSERT INTO PROC_MTDS (DOC_TYPE, PROC_MTD, AI_PROC_TEMPL, AI_PROC_VARIABLES) VALUES ('PO', 'OCR-AI', 'Read it', '{}'), ('PO', 'OCR-AI-IL', 'Read and look up', '{}')");
		TestData.execute("INSERT INTO CUSTOMER (CUST_CODE, CUST_NAME, ORDER_TYPE) VALUES ('C1', 'Acme', 'DOM')");
	}

	@AfterAll
	public static void stop()
	{
		defaults.stop();
	}

	@Test
	public void savesASetupAndResolvesTheParametersWithTheirDefaultValues() throws Exception
	{
		// proc_mtd, ai_proc_templ and ai_proc_variables are left empty, so the read-back must fill
		// them from the document type; proc_mtd comes back as its DEF_PROC_MTD, OCR-AI.
		JSONObject overview = new JSONObject().put("doc_type", "PO").put("ent_type", "C").put("ent_code", "C1").put("file_type", "pdf").put("ent_name", "Acme")
			.put("proc_mtd", "").put("ai_proc_templ", "").put("ai_proc_variables", "").put("keyword1", "PO No").put("keyword2", "");
		DocTypeProcDAO dao = new DocTypeProcDAO();
		dao.saveOverviewData(userInfo, overview);
		assertEquals("Acme", new CommonDBAccessEJB().getDBColumnValue("DOC_TYPE_PROC", "ENT_NAME", "WHERE DOC_TYPE = 'PO' AND ENT_CODE = 'C1'"));

		JSONObject params = dao.getDocTypeProcParams(userInfo, "PO", "C", "C1", "pdf");
		assertEquals("OCR-AI", params.getString("proc_mtd"));
		assertEquals("PO No", params.getString("keyword1"));
		JSONArray variables = params.getJSONObject("ai_proc_variables").getJSONArray("header");
		assertEquals("Acme", variables.getJSONObject(0).getString("defaultValue"));
		// The REST default comes back as a JSON string holding the mapped inputs, so it is parsed
		// before they are checked.
		JSONObject discount = new JSONObject(variables.getJSONObject(1).getString("defaultValue"));
		assertEquals("C1", discount.getString("customer"));
		assertEquals("ENT9", discount.getString("enterprise"));

		Statistics stats = HibernateUtil.getSessionFactory(userInfo.getTransDB()).getStatistics();
		// Statistics are switched on and the counts read just before the second save, so the
		// comparison covers that save alone. If the save leaves a session open, the opened delta
		// exceeds the closed delta.
		stats.setStatisticsEnabled(true);
		long opened = stats.getSessionOpenCount(), closed = stats.getSessionCloseCount();
		// A second save for the same doc type and entity must leave KEYWORD2 reading Rev 2.
		dao.saveOverviewData(userInfo, overview.put("keyword2", "Rev 2"));
		assertEquals("Rev 2", new CommonDBAccessEJB().getDBColumnValue("DOC_TYPE_PROC", "KEYWORD2", "WHERE DOC_TYPE = 'PO' AND ENT_CODE = 'C1'"));
		assertEquals(stats.getSessionOpenCount() - opened, stats.getSessionCloseCount() - closed, "each session the save opens is closed");
	}

	@Test
	public void aConfiguredRowWithoutTemplateOrVariablesTakesTheDocumentTypeDefaults() throws Exception
	{
		// This row names its own method but no template or variables, so the template and the
		// SQL-sourced default must come from the PO document type.
		TestData.execute("INSERT INTO DOC_TYPE_PROC (DOC_TYPE, ENT_TYPE, ENT_CODE, FILE_TYPE, PROC_MTD) VALUES ('PO', 'V', 'C1', 'pdf', 'OCR-AI-IL')");
		JSONObject params = new DocTypeProcDAO().getDocTypeProcParams(userInfo, "PO", "V", "C1", "pdf");
		assertEquals("OCR-AI-IL", params.getString("proc_mtd"));
		assertEquals("Read the purchase order", params.getString("ai_proc_templ"));
		assertEquals("Acme", params.getJSONObject("ai_proc_variables").getJSONArray("header").getJSONObject(0).getString("defaultValue"));
	}

	@Test
	public void methodsTheirTemplateAndACustomersOrderType() throws Exception
	{
		DocTypeProcDAO dao = new DocTypeProcDAO();
		// PO has two PROC_MTDS rows, returned as a JSON array string in this order.
		assertEquals("[\"OCR-AI\",\"OCR-AI-IL\"]", dao.getProcMethodList(userInfo, "PO"));
		// GRN has no PROC_MTDS row yet, so the list holds only the document type's DEF_PROC_MTD.
		TestData.execute("INSERT INTO DOC_TYPE (DOC_TYPE, DEF_PROC_MTD) VALUES ('GRN', 'OCR')");
		assertEquals("[\"OCR\"]", dao.getProcMethodList(userInfo, "GRN"));
		TestData.execute("INSERT INTO PROC_MTDS (DOC_TYPE, PROC_MTD, AI_PROC_TEMPL) VALUES ('GRN', 'OCR', 'Read the note')");
		// Once GRN has a PROC_MTDS row, its template is returned even though entity C9 has no
		// setup row of its own.
		assertEquals("Read the note", dao.getProcessMethodParams(userInfo, "GRN", "OCR", "C9", "C", "pdf").getString("ai_proc_templ"));
		JSONObject method = dao.getProcessMethodParams(userInfo, "PO", "OCR-AI-IL", "C9", "C", "pdf");
		assertEquals("Read and look up", method.getString("ai_proc_templ"));
		// getDistChannel answers the ORDER_TYPE of the customer inserted in setUp.
		assertEquals("DOM", dao.getDistChannel("C1", userInfo));
	}
}
