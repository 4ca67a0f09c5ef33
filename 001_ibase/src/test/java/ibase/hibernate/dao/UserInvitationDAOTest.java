/*
 * Tests the DAO that invites users into an enterprise. It keeps their pending accounts and
 * registration rows, mails them, checks licences and builds the invite form's defaults. setUp
 * starts an in-memory SMTP server on a free port and seeds one admin with registration, profile,
 * site, department, employee, licence, mail-format and error-message rows; every test acts as that
 * admin. The first test walks one invitation through add, list, fetch, edit, resend, status change
 * and delete, so each step depends on the writes before it. The other tests cover refused and
 * batch invites, licence counts and the script the DAO writes, and the form's helper lookups.
 */
package ibase.hibernate.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import ibase.TestData;
import ibase.ejb.CommonDBAccessEJB;
import ibase.hibernate.bean.InviteUser;
import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

public class UserInvitationDAOTest
{
	private static GreenMail smtp;
	private static UserInfoBean admin;

	@BeforeAll
	public static void setUp() throws Exception
	{
		// Binding port 0 and then closing the socket picks a free port, which the SMTP server
		// takes right after.
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// The mail code is expected to read SMTP_PORT, since the tests count messages arriving at
		// this server; stop clears it.
		System.setProperty("SMTP_PORT", String.valueOf(port));
		admin = TestData.userInfo("INVADMIN", "ENTI");
		// The admin gets an email so that a later invite with the same address is refused. It also
		// gets an EMP_CODE linking it to the employee row the form helpers read.
		TestData.execute("UPDATE USERS SET EMAIL_ID = 'admin@example.com', ACCT_LOCK = 'N', PASSWD_FREQ = 90, EMP_CODE = 'E77' WHERE CODE = 'INVADMIN'");
		TestData.execute("INSERT INTO USER_REGISTRATION (USER_ID, USER_NAME, EMAIL_ID, CITY, APPLICATION_PACK) VALUES ('INVADMIN', 'Admin', 'admin@example.com', 'PUNE', 'SAL')");
		TestData.execute("INSERT INTO PROFILE (PROFILE_ID, DESCR, USER_TYPE, DEPT_CODE__DEF, GRADE_CODE__DEF, APPLICATION_PACK) VALUES ('INVPRF', 'Sales staff', 'E', 'D1', 'G1', 'SAL')");
		TestData.execute("INSERT INTO SITE (SITE_CODE, DESCR) VALUES ('S01', 'Head office')");
		TestData.execute("INSERT INTO DEPARTMENT (DEPT_CODE, DESCR, ITEM_SER) VALUES ('D1', 'Sales', 'FG')");
		TestData.execute("INSERT INTO EMPLOYEE (EMP_CODE, DEPT_CODE, GRADE, DESIGN_CODE, REPORT_TO, STAN_CODE__HQ) VALUES ('E77', 'D1', 'G1', 'MGR', 'E01', 'PUNE')");
		TestData.execute("INSERT INTO ENTP_USERS_LICENCE (ENTERPRISE, USER_LIC_TYPE, LIC_USERS) VALUES ('ENTI', 'E', 10), ('ENTI', 'P', 2)");
		// The #:userFirstName:# and #:uuid:# placeholders let the test find the invitee's first
		// name and the stored UUID in the mailed body.
		TestData.execute("INSERT INTO MAIL_FORMAT (FORMAT_CODE, SEND_TO, SUBJECT, BODY_TEXT) VALUES ('E12_INVIT_USER', 'emailId', 'You are invited', "
			+ "'Dear #:userFirstName:#, register at #TOMCATE_HOME#/ibase?key=#:uuid:#')");
		String[][] messages = { { "VTINVEIDE", "The email is in use" }, { "VTINVPID", "No such profile" }, { "VTINVSITE", "No such site" } };
		for (String[] message : messages)
		{
			// MERGE with KEY replaces any MESSAGES row with the same MSG_NO instead of adding a
			// second one. MSG_STR is the text addInviteUser returns for each refusal.
			TestData.execute("MERGE INTO MESSAGES (MSG_NO, MSG_STR, MSG_DESCR, MSG_TYPE) KEY (MSG_NO) VALUES (?, ?, ?, 'E')", message[0], message[1], message[1]);
		}
	}

	@AfterAll
	public static void stop()
	{
		smtp.stop();
		System.clearProperty("SMTP_PORT");
	}

	/**
	 * Builds an invitee of enterprise ENTI, made by the admin; only the first name, email, profile
	 * and site vary between calls.
	 */
	private static InviteUser invitee(String firstName, String email, String profileId, String siteCode)
	{
		InviteUser inviteUser = new InviteUser();
		inviteUser.setUserFirstName(firstName);
		inviteUser.setUserLastName("K");
		inviteUser.setEmailId(email);
		// The mobile number is derived from the email, so an invitee gets the same number on every
		// run and different emails usually get different numbers.
		inviteUser.setMobileNo(String.valueOf(email.hashCode()));
		inviteUser.setProfileId(profileId);
		inviteUser.setSiteCode(siteCode);
		inviteUser.setUserLevel("1");
		inviteUser.setUserType("E");
		inviteUser.setLicType("E");
		inviteUser.setEnterprise("ENTI");
		inviteUser.setChgUser("INVADMIN");
		inviteUser.setDeptCode("D1");
		// MUMBAI differs from the admin's PUNE, which lets the first test tell that the new
		// registration row's CITY comes from the invitee's HQ station.
		inviteUser.setStanCodeHq("MUMBAI");
		return inviteUser;
	}

	/**
	 * Reads one column through a raw WHERE clause; the result is a string, so counts compare as
	 * "0" or "1".
	 */
	private static String value(String table, String column, String where) throws Exception
	{
		return new CommonDBAccessEJB().getDBColumnValue(table, column, where);
	}

	@Test
	public void invitesAUserListsFetchesEditsResendsAndDeletesTheInvitation() throws Exception
	{
		UserInvitationDAO dao = new UserInvitationDAO(admin);
		InviteUser ravi = invitee("Ravi", "ravi@example.com", "INVPRF", "S01");
		// A null reportTo is saved and is later read back as an empty string.
		ravi.setReportTo(null);
		// An empty string means the invite was accepted; a refusal returns a message text instead.
		assertEquals("", dao.addInviteUser(ravi, false));
		// The invite's CODE is also the code of the USERS row and the USER_ID of the registration
		// row, and the later queries rely on that.
		String code = value("USER_INVITE", "CODE", "WHERE EMAIL_ID = 'ravi@example.com'");
		assertEquals("A", value("USERS", "STATUS", "WHERE CODE = '" + code + "'"));
		assertEquals("MUMBAI", value("USER_REGISTRATION", "CITY", "WHERE EMAIL_ID = 'ravi@example.com'"));
		// The newest received message must be the invitation, since it has arrived by the time
		// addInviteUser returns.
		MimeMessage mail = smtp.getReceivedMessages()[smtp.getReceivedMessages().length - 1];
		assertEquals("ravi@example.com", mail.getAllRecipients()[0].toString());
		String uuid = value("USER_INVITE", "UUID", "WHERE CODE = '" + code + "'");
		assertTrue(GreenMailUtil.getBody(mail).contains("Dear Ravi") && GreenMailUtil.getBody(mail).contains(uuid), GreenMailUtil.getBody(mail));

		List<InviteUser> invited = dao.getInvitedUsers("INVADMIN");
		assertTrue(invited.stream().anyMatch(user -> code.equals(user.getCode()) && "Sales staff".equals(user.getProfileName())));
		assertEquals("ravi@example.com", dao.getInviteUser(code).getEmailId());
		assertEquals("", dao.getInviteUser(code).getReportTo());

		// Saving an edited invite must rewrite the combined NAME, the registration USER_NAME and
		// the email.
		InviteUser edited = dao.getInviteUser(code);
		edited.setUserFirstName("Ravindra");
		edited.setEmailId("ravindra@example.com");
		dao.updateInviteUser(edited);
		assertEquals("Ravindra K", value("USER_INVITE", "NAME", "WHERE CODE = '" + code + "'"));
		assertEquals("Ravindra", value("USER_REGISTRATION", "USER_NAME", "WHERE USER_ID = '" + code + "'"));
		assertEquals("ravindra@example.com", dao.getInviteUser(code).getEmailId());

		int mails = smtp.getReceivedMessages().length;
		// Status P sends the invitation again and adds exactly one message; status C then sets the
		// USERS row's STATUS to N.
		dao.updateRegstrationStatus(code, "P");
		assertEquals(mails + 1, smtp.getReceivedMessages().length);
		dao.updateRegstrationStatus(code, "C");
		assertEquals("N", value("USERS", "STATUS", "WHERE CODE = '" + code + "'"));
		// After deletion no USER_INVITE row with this code remains.
		dao.deleteInviteUser(code);
		assertEquals("0", value("USER_INVITE", "COUNT(*)", "WHERE CODE = '" + code + "'"));
	}

	@Test
	public void refusesADuplicateEmailAnUnknownProfileOrSiteAndInvitesMany() throws Exception
	{
		UserInvitationDAO dao = new UserInvitationDAO(admin);
		// Each message is compared after trim, so spaces around the returned text don't matter.
		// The duplicate check hits the admin's email, the profile check an unknown PROFILE and the
		// site check an unknown SITE.
		assertEquals("The email is in use", dao.addInviteUser(invitee("Admin", "admin@example.com", "INVPRF", "S01"), false).trim());
		assertEquals("No such profile", dao.addInviteUser(invitee("Asha", "asha@example.com", "NOPRF", "S01"), false).trim());
		assertEquals("No such site", dao.addInviteUser(invitee("Asha", "asha@example.com", "INVPRF", "S99"), false).trim());

		// One refused invite in a batch does not stop the others. The accepted one is stored once,
		// and the answer's Root.Inviteuser lists the refused email with its message.
		String answer = dao.addInviteUsers(new ArrayList<InviteUser>(List.of(invitee("Meera", "meera@example.com", "INVPRF", "S01"), invitee("Old", "admin@example.com", "INVPRF", "S01"))));
		String statuses = new JSONObject(answer).getJSONObject("Root").get("Inviteuser").toString();
		assertTrue(statuses.contains("admin@example.com") && statuses.contains("The email is in use"), statuses);
		assertEquals("1", value("USER_INVITE", "COUNT(*)", "WHERE EMAIL_ID = 'meera@example.com'"));
	}

	@Test
	public void licencesAndTheUsersOverview() throws Exception
	{
		UserInvitationDAO dao = new UserInvitationDAO(admin);
		JSONArray licences = dao.getInviteUserLiscenceArr("ENTI");
		// Two licence rows, of types E and P, were inserted for ENTI.
		assertEquals(2, licences.length());
		TestData.execute("UPDATE USERS SET USER_LIC_TYPE = 'P', STATUS = 'A' WHERE CODE = 'INVADMIN'");
		assertEquals("P", dao.getUserLicType("INVADMIN"));
		// Counting database sessions before and after a lookup that finds nothing shows whether
		// that lookup leaves its connection open.
		String sessions = value("INFORMATION_SCHEMA.SESSIONS", "COUNT(*)", "");
		assertEquals("", dao.getUserLicType("NOBODY"));
		assertEquals(sessions, value("INFORMATION_SCHEMA.SESSIONS", "COUNT(*)", ""), "the connection is closed when no column matches");
		assertEquals("invalid", dao.checkLicenseValidation("http://localhost:8080", "INVADMIN", "ENTI"));
		JSONObject users = dao.getUsersData("ENTI", "P");
		// The limit 2 is the LIC_USERS of ENTI's P row, and the admin is the one active P user.
		assertEquals(2, users.getInt("LIC_USER_LIMIT"));
		assertEquals("1", users.getString("ACTIVE_USER_CNT"));
		assertTrue(users.getJSONArray("AUTH_USERS_DATA").toString().contains("\"User Code\":\"INVADMIN\""), users.toString());

		// The licence change is checked in the SQL script written under JBOSSHOME, which must set
		// USER_LIC_TYPE to P for INVADMIN.
		dao.updateUserLicence("DEFAULT", "ENTI", "P", "1", new JSONArray().put("INVADMIN"));
		String script = Files.readString(new File(CommonConstants.JBOSSHOME, "UserInvitation/UserInviteUpdate.sql").toPath());
		assertTrue(script.contains("USER_LIC_TYPE = 'P' WHERE CODE = 'INVADMIN'"), script);
	}

	@Test
	public void theInviteFormsDefaultsAndXmlToJson() throws Exception
	{
		UserInvitationDAO dao = new UserInvitationDAO(admin);
		// The employee detail includes E77's DESIGN_CODE. The profile defaults include FG, the
		// ITEM_SER of the profile's default department D1.
		assertTrue(dao.getEmpDetail("E77", admin).contains("MGR"), dao.getEmpDetail("E77", admin));
		assertTrue(dao.getDefaultData("INVPRF", admin).contains("FG"), dao.getDefaultData("INVPRF", admin));
		// PUNE is both the admin's registration CITY and E77's STAN_CODE__HQ, so this check cannot
		// tell which of the two is used.
		assertTrue(dao.getDefaultStationCode("INVADMIN", admin).contains("PUNE"), dao.getDefaultStationCode("INVADMIN", admin));
		// The Root element is dropped and the CDATA message becomes a plain string.
		JSONObject json = dao.xmlToJson("<Root><Errors><error type=\"E\"><message><![CDATA[Bad]]></message></error></Errors></Root>");
		assertEquals("Bad", json.getJSONObject("Errors").getJSONObject("error").getString("message"));
	}
}
