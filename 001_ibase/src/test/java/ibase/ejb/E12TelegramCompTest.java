/*
 * Sends messages through a local stub of the Telegram Bot API. The TELEGRAM_API system property
 * points the component at the stub, and USER_ACC_CHANNEL links TGUSER to the bot token and to chat
 * 777. The tests cover a subject and body, a file sent as a document, and a message described by
 * the caller's XML, plus failures from an unreachable host and from an unknown token.
 */
package ibase.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ibase.TestData;
import ibase.utility.UserInfoBean;
import stubs.TelegramBotApi;

public class E12TelegramCompTest
{
	private static TelegramBotApi telegram;
	private static UserInfoBean userInfo;

	@BeforeAll
	public static void startTelegram() throws Exception
	{
		// The stub is given the one token it answers to.
		telegram = new TelegramBotApi(0, List.of("42:BOT-TOKEN"));
		System.setProperty("TELEGRAM_API", "http://localhost:" + telegram.getPort());
		userInfo = TestData.userInfo("TGUSER", "ENT1");
		TestData.execute("INSERT INTO USER_ACC_CHANNEL (USER_ID, APP_ID, TOKEN_ID, CHANNEL_UUID) VALUES ('TGUSER', 'TLG_APPVIS', '42:BOT-TOKEN', '777')");
	}

	@AfterAll
	public static void stopTelegram()
	{
		telegram.stop();
		System.clearProperty("TELEGRAM_API");
	}

	private static JSONObject lastReceived()
	{
		return telegram.getReceived().get(telegram.getReceived().size() - 1);
	}

	@Test
	public void sendsTextToTheUsersChat()
	{
		// Standard output is captured during the send so the test can check that the bot token is
		// not printed. The finally block restores it.
		PrintStream out = System.out;
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		System.setOut(new PrintStream(logged, true));
		try
		{
			assertEquals("SEND_SUCCESS", new E12TelegramComp().sendTelegram("Order 12", "is approved", userInfo));
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("777", lastReceived().getJSONObject("chat").get("id").toString());
		// Subject and body are joined by a newline into one message, sent to the chat taken from
		// USER_ACC_CHANNEL.
		assertEquals("Order 12\nis approved", lastReceived().getString("text"));
		assertFalse(logged.toString().contains("42:BOT-TOKEN"), logged.toString());
	}

	@Test
	public void reportsATextThatCouldNotBeSent()
	{
		// Port 1 on localhost has no server, so the send fails. The finally block points the
		// property back at the stub for the other tests.
		System.setProperty("TELEGRAM_API", "http://localhost:1");
		try
		{
			assertTrue(new E12TelegramComp().sendTelegram("Order 12", "is approved", userInfo).startsWith("SEND_FAILED"));
		}
		finally
		{
			System.setProperty("TELEGRAM_API", "http://localhost:" + telegram.getPort());
		}
	}

	@Test
	public void sendsAFileAsADocument(@TempDir File dir) throws Exception
	{
		File report = new File(dir, "report.pdf");
		Files.writeString(report.toPath(), "report body");
		// The true flag sends the file as a document named by its file name, with a fixed caption.
		assertEquals("SEND_SUCCESS", new E12TelegramComp().sendTelegram(report.getPath(), userInfo, true));
		assertEquals("report.pdf", lastReceived().getJSONObject("document").getString("file_name"));
		assertEquals("Report File\nPlease download", lastReceived().getString("caption"));
	}

	@Test
	public void sendsTheCallersXmlAndReportsAnUnknownToken()
	{
		String xml = "<Root><TOKEN_ID>42:BOT-TOKEN</TOKEN_ID><CHAT_ID>555</CHAT_ID><BODY_TEXT>hello</BODY_TEXT><SUBJECT>Hi</SUBJECT></Root>";
		// The XML carries its own token and chat, so chat 555 is used instead of the user's 777.
		assertEquals("SEND_SUCCESS", new E12TelegramComp().sendTelegram(xml, userInfo));
		assertEquals("555", lastReceived().getJSONObject("chat").get("id").toString());
		int received = telegram.getReceived().size();
		// With a token the stub does not know, the send reports SEND_FAILED and the stub records
		// nothing new.
		assertTrue(new E12TelegramComp().sendTelegram(xml.replace("42:BOT-TOKEN", "99:WRONG"), userInfo).startsWith("SEND_FAILED"));
		assertEquals(received, telegram.getReceived().size());
	}
}
