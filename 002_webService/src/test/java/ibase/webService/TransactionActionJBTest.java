/*
 * Runs TransactionActionJB.getActionData on ORDACT rows for each registered component type: JB
 * classes, an EJB found by naming lookup, a WSR service served by the SOAP stub and an NVO reached
 * through the CORBA stubs. It checks the returned XML and the AUDIT_TRAIL, USER_EVENT_LOG,
 * USER_TASKS and ITM_QUEUE effects. setUpObject registers nine actions and the rows T1 to T7 once
 * for all tests. Because those rows are shared, each count is narrowed by action title, event code
 * or transaction id.
 */
package ibase.webService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.TransactionActionJB;
import stubs.SoapActionService;

public class TransactionActionJBTest
{
	private static BrokerService broker;
	private static SoapActionService soap;
	private static UserInfoBean userInfo;

	@BeforeAll
	public static void setUpObject() throws Exception
	{
		// Called only to start the shared embedded web app; the URL it returns is not used here.
		WebAppTestServer.baseUrl();
		// An in-VM, non-persistent broker named "actions"; the create=false URLs join this broker
		// and fail rather than create a new one if it is not running.
		broker = new BrokerService();
		broker.setBrokerName("actions");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		// The JMS test expects the action's messages on ITM_QUEUE of this broker, reached through
		// this property; stop clears it again.
		System.setProperty("JMS_BROKER_URL", "vm://actions?create=false");
		soap = new SoapActionService(0);
		// AXIS_HOME is built from the port the SOAP stub reports, so a WSR call is expected to
		// arrive at /services/<component name> on it.
		CommonConstants.AXIS_HOME = "http://localhost:" + soap.getPort() + "/services/";

		File metadata = new File(CommonConstants.JBOSSHOME, "metadata");
		metadata.mkdirs();
		Files.writeString(new File(metadata, "ordact21.xml").toPath(), "<DataWindow table=\"ORDACT\"><column name=\"tran_id\" type=\"CHAR\" key=\"Y\"/>"
			+ "<column name=\"cust_code\" type=\"CHAR\"/><column name=\"chg_user\" type=\"CHAR\"/></DataWindow>");
		TestData.execute("CREATE TABLE IF NOT EXISTS ORDACT (TRAN_ID VARCHAR2(20) PRIMARY KEY, CUST_CODE VARCHAR2(20), CHG_USER VARCHAR2(20))");
		// MERGE keyed on TRAN_WINDOW leaves one setup row even if it already exists.
		TestData.execute("MERGE INTO TRANSETUP (TRAN_WINDOW, TABLE_NAME, TRAN_ID_COL, REF_SER, WORKFLOW_OPT, AUDIT_TRAIL_OPT) KEY (TRAN_WINDOW) VALUES ('w_ordact', 'ORDACT', 'TRAN_ID', 'S-ACT', 4, 'Y')");
		TestData.execute("INSERT INTO OBJ_FORMS (WIN_NAME, FORM_NO, TITLE) VALUES ('w_ordact', 1, 'Order')");
		// Each row holds the action id, the service and event code, the SEP_DUTY flag, the
		// component type and the component class or name. For example, CNF becomes title "Confirm
		// CNF", which is the ACTION_TITLE counted in AUDIT_TRAIL. CNF_SOD alone sets SEP_DUTY to
		// Y.
		String[][] actions = { { "CNF", "confirm_jb", "N", "JB", "ibase.webService.OrderConfirmComponent" }, { "CNF_EJB", "confirm_ejb", "N", "EJB", "OrderConfirmEJB" },
			{ "CNF_WSR", "OrderService", "N", "WSR", "OrderService" }, { "CNF_NVO", "confirm_nvo", "N", "NVO", "lib.n_order" },
			{ "CNF_SOD", "confirm_sod", "Y", "JB", "ibase.webService.OrderConfirmComponent" }, { "CNF_PRE", "confirm_pre", "N", "JB", "ibase.webService.OrderConfirmComponent" },
			{ "CNF_VAL", "confirm_val", "N", "JB", "ibase.webService.OrderConfirmComponent" }, { "CNF_ACK", "confirm_ack", "N", "JB", AckComponent.class.getName() },
			{ "CNF_POST", "confirm_post", "N", "JB", AckComponent.class.getName() } };
		for (String[] action : actions)
		{
			TestData.execute("INSERT INTO OBJ_ACTIONS (OBJ_NAME, ACTION_ID, TITLE, SERVICE_CODE, SEP_DUTY) VALUES ('ordact', ?, ?, ?, ?)", action[0], "Confirm " + action[0], action[1], action[2]);
			TestData.execute("INSERT INTO SYSTEM_EVENTS (OBJ_NAME, EVENT_CODE, COMP_TYPE, COMP_NAME, SERVICE_CODE) VALUES ('ordact', ?, ?, ?, ?)", action[1], action[3], action[4], action[1]);
			// Every service maps to the method name confirm, which AckComponent and
			// OrderConfirmEJB implement with the signature (tranId, xtraParams, forcedFlag).
			TestData.execute("MERGE INTO SYSTEM_EVENT_SERVICES (SERVICE_CODE, METHOD_NAME) KEY (SERVICE_CODE) VALUES (?, 'confirm')", action[1]);
		}
		// Extra events on service ORD_NOTREADY, whose notReady method the tests expect to produce
		// a NOTREADY error: pre_confirm_pre for CNF_PRE, "Confirm CNF_VAL_validate" for CNF_VAL
		// and post_confirm_post for CNF_POST.
		TestData.execute("INSERT INTO SYSTEM_EVENTS (OBJ_NAME, EVENT_CODE, COMP_TYPE, COMP_NAME, SERVICE_CODE) VALUES ('ordact', 'pre_confirm_pre', 'JB', 'ibase.webService.OrderConfirmComponent', 'ORD_NOTREADY')");
		TestData.execute("INSERT INTO SYSTEM_EVENTS (OBJ_NAME, EVENT_CODE, COMP_TYPE, COMP_NAME, SERVICE_CODE) VALUES ('ordact', 'Confirm CNF_VAL_validate', 'JB', 'ibase.webService.OrderConfirmComponent', 'ORD_NOTREADY')");
		TestData.execute("INSERT INTO SYSTEM_EVENTS (OBJ_NAME, EVENT_CODE, COMP_TYPE, COMP_NAME, SERVICE_CODE) VALUES ('ordact', 'post_confirm_post', 'JB', 'ibase.webService.OrderConfirmComponent', 'ORD_NOTREADY')");
		TestData.execute("INSERT INTO SYSTEM_EVENT_SERVICES (SERVICE_CODE, METHOD_NAME) VALUES ('ORD_NOTREADY', 'notReady')");
		// INVSEPDUTY is the error expected when the acting user is the one who last changed the
		// record.
		TestData.execute("MERGE INTO MESSAGES (MSG_NO, MSG_STR, MSG_DESCR, MSG_TYPE) KEY (MSG_NO) VALUES ('INVSEPDUTY', 'Not allowed', 'You changed this transaction', 'E')");
		for (String tranId : new String[] { "T1", "T2", "T3", "T4", "T5", "T6", "T7" })
		{
			// CLERK is the last changer of every row, so actions run as APPROVER pass separation
			// of duty and the CLERK run on T3 is refused.
			TestData.execute("INSERT INTO ORDACT (TRAN_ID, CUST_CODE, CHG_USER) VALUES (?, 'C1', 'CLERK')", tranId);
		}
		userInfo = TestData.userInfo("APPROVER", "ENT1");
	}

	@AfterAll
	public static void stop() throws Exception
	{
		// Clearing the property keeps later test classes from pointing at the stopped broker.
		soap.stop();
		broker.stop();
		System.clearProperty("JMS_BROKER_URL");
	}

	/**
	 * An action component that answers a full success for T6 and only the bare acknowledgement for
	 * any other transaction.
	 */
	public static class AckComponent extends ActionHandlerEJB
	{
		/**
		 * Used by CNF_ACK and CNF_POST; the bare SEND_SUCCESS lets the tests check that such a
		 * record gets its own success and not another record's response.
		 */
		public String confirm(String tranId, String xtraParams, String forcedFlag)
		{
			return "T6".equals(tranId) ? "<Root><Errors><error id=\"CONFIRMED\" type=\"S\"><message>confirmed</message><description>T6 confirmed</description></error></Errors></Root>"
				: "SEND_SUCCESS";
		}
	}

	/**
	 * getDBColumnValue returns the count as a string, so the asserts compare against "2", "1" or
	 * "0".
	 */
	private static String count(String table, String where) throws Exception
	{
		return new CommonDBAccessEJB().getDBColumnValue(table, "COUNT(*)", where);
	}

	@Test
	public void confirmsTwoRecordsWithAJBComponent() throws Exception
	{
		javax.jms.Connection connection = new ActiveMQConnectionFactory("vm://actions?create=false").createConnection();
		connection.start();
		MessageConsumer consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new org.apache.activemq.command.ActiveMQQueue("ITM_QUEUE"));
		// Drains what other tests' actions left on ITM_QUEUE, stopping after 200 ms of silence, so
		// that only this test's messages are collected.
		while (consumer.receive(200) != null)
		{
			// what the other tests' actions sent
		}

		// The comma-separated ids are handled one by one, and the result gets a message and a
		// ref_id/status pair for each.
		String result = new TransactionActionJB().getActionData("ordact", "T1,T2", "CNF", userInfo);
		assertTrue(result.startsWith("<?xml version=\"1.0\"?><Root>") && result.contains("<message>T1 - Success</message>") && result.contains("<message>T2 - Success</message>"), result);
		assertTrue(result.contains("<ref_id><![CDATA[T2]]></ref_id>\n<status><![CDATA[Success]]></status>"), result);
		assertEquals("2", count("AUDIT_TRAIL", "WHERE OBJ_NAME = 'ordact' AND ACTION_TITLE = 'Confirm CNF' AND STATUS = 'Success'"));
		assertEquals("2", count("USER_EVENT_LOG", "WHERE OBJ_NAME = 'ordact' AND EVENT_CODE = 'confirm_jb' AND STATUS = 'Success'"));
		assertEquals("1", count("USER_TASKS", "WHERE REF_SER = 'S-ACT' AND REF_ID = 'T2' AND USER_ID = 'APPROVER'"));
		List<String> jmsTypes = new ArrayList<String>();
		// The first wait allows 5 s for delivery and later waits 500 ms; two records at two
		// messages each give the four types asserted in order.
		for (Message message = consumer.receive(5000); message != null; message = consumer.receive(500))
		{
			jmsTypes.add(message.getJMSType());
		}
		connection.close();
		assertEquals(List.of("UPDATE_DIRTY_DATAMODEL", "FOLLOWUP_ACTIONS", "UPDATE_DIRTY_DATAMODEL", "FOLLOWUP_ACTIONS"), jmsTypes);
	}

	@Test
	public void confirmsThroughAnEJBAWsrServiceAndAnNvoComponent() throws Exception
	{
		assertTrue(new TransactionActionJB().getActionData("ordact", "T4", "CNF_EJB", userInfo).contains("<message>T4 - Success</message>"));
		String wsr = new TransactionActionJB().getActionData("ordact", "T4", "CNF_WSR", userInfo);
		assertTrue(wsr.contains("<message>T4 - Success</message>"), wsr);
		// Index 0 is safe only while this is the one test that calls the WSR action.
		assertEquals("/services/OrderService", soap.getReceived().get(0).getString("path"));
		assertEquals("OrderService", soap.getReceived().get(0).getString("component_name"));
		// Cleared in finally so that a failing call does not leave NVO_USER set for other tests.
		System.setProperty("NVO_USER", "nvoclerk");
		String nvo;
		try
		{
			nvo = new TransactionActionJB().getActionData("ordact", "T5", "CNF_NVO", userInfo);
		}
		finally
		{
			System.clearProperty("NVO_USER");
		}
		assertTrue(nvo.contains("<message>T5 - Success</message>"), nvo);
		// Read from the stub's static list of calls: index 1 must be the NVO_USER value, index 2
		// the component "n_order" without its "lib." prefix, and index 3 the transaction id.
		String[] posted = webitm4._st_nvo_business_object_win_methods.received.get(0);
		assertEquals("nvoclerk", posted[1]);
		assertEquals("n_order", posted[2]);
		assertEquals("T5", posted[3]);
	}

	@Test
	public void aBareAcknowledgementKeepsToItsOwnRecord() throws Exception
	{
		String result = new TransactionActionJB().getActionData("ordact", "T6,T7", "CNF_ACK", userInfo);
		assertTrue(result.contains("<message>T6 - Success</message>"), result);
		assertEquals("1", count("AUDIT_TRAIL", "WHERE ACTION_TITLE = 'Confirm CNF_ACK' AND TRAN_ID = 'T7' AND STATUS = 'Success'"));
		// T6's full XML and T7's bare acknowledgement are handled in one call, so T7's audit row
		// must not carry T6's description.
		assertEquals("0", count("AUDIT_TRAIL", "WHERE ACTION_TITLE = 'Confirm CNF_ACK' AND TRAN_ID = 'T7' AND RESPONSE LIKE '%T6 confirmed%'"));
	}

	@Test
	public void separationOfDutyAPreEventErrorAndAMissingUserAreRefused() throws Exception
	{
		// As CLERK, the last changer of T3, with SEP_DUTY Y on CNF_SOD; the status is "Failed to "
		// plus the action title.
		String refused = new TransactionActionJB().getActionData("ordact", "T3", "CNF_SOD", TestData.userInfo("CLERK", "ENT1"));
		assertTrue(refused.contains("id=\"INVSEPDUTY\"") && refused.contains("<status><![CDATA[Failed to Confirm CNF_SOD]]></status>"), refused);
		String stopped = new TransactionActionJB().getActionData("ordact", "T1", "CNF_PRE", userInfo);
		assertTrue(stopped.contains("id=\"NOTREADY\"") && stopped.contains("<status><![CDATA[Failed to Confirm CNF_PRE]]></status>"), stopped);
		// A refused pre-event must leave no success row in the audit trail.
		assertEquals("0", count("AUDIT_TRAIL", "WHERE ACTION_TITLE = 'Confirm CNF_PRE' AND STATUS = 'Success'"));
		// A null user is expected to give SESSION_EXPIRED instead of running the action.
		assertTrue(new TransactionActionJB().getActionData("ordact", "T1", "CNF", null).contains("SESSION_EXPIRED"));
	}

	@Test
	public void aValidateEventErrorStopsTheAction() throws Exception
	{
		String refused = new TransactionActionJB().getActionData("ordact", "T1", "CNF_VAL", userInfo);
		assertTrue(refused.contains("id=\"NOTREADY\"") && refused.contains("<status><![CDATA[Failed to Confirm CNF_VAL]]></status>"), refused);
	}

	@Test
	public void aPostEventErrorAfterABareAcknowledgementIsReturned() throws Exception
	{
		// AckComponent answers T7 with only SEND_SUCCESS, so the NOTREADY error must come from the
		// post event that follows it.
		String failed = new TransactionActionJB().getActionData("ordact", "T7", "CNF_POST", userInfo);
		assertTrue(failed.contains("id=\"NOTREADY\"") && failed.contains("<status><![CDATA[Failed to Confirm CNF_POST]]></status>"), failed);
	}
}
