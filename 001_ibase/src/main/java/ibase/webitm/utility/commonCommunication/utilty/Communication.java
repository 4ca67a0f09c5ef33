/*
 * Sends a request XML through a channel, and only "Telegram" is handled. The recipient, token,
 * text and optional attachment path are read from the XML's columns. The bot URL is built from the
 * TELEGRAM_API setting. With an attachment the file is posted as a document with the text as its
 * caption; otherwise the text is posted as a JSON message. Telegram's reply decides between
 * SEND_SUCCESS and SEND_FAILED.
 */
package ibase.webitm.utility.commonCommunication.utilty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.w3c.dom.Document;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Sends a request XML through a communication channel. "Telegram" reads TOKEN_ID, CHAT_ID,
 * SUBJECT, BODY_TEXT and ATTACH_TEXT and calls the Telegram Bot API at the TELEGRAM_API setting:
 * the subject and body as a text message, or the file that ATTACH_TEXT names as a document.
 */
public class Communication
{
	/**
	 * Answers SEND_SUCCESS, or SEND_FAILED with the channel's reason.
	 */
	public String communicate(String channel, String xmlString, String attachments, UserInfoBean userInfo, String xtraParams) throws ITMException
	{
		// Any other channel, including null, fails at once with an ITMException wrapping
		// IllegalArgumentException.
		if (!"Telegram".equalsIgnoreCase(channel))
		{
			throw new ITMException(new IllegalArgumentException("Unknown communication channel [" + channel + "]"));
		}
		try
		{
			E12GenericUtility genericUtility = new E12GenericUtility();
			Document dom = genericUtility.parseString(xmlString);
			String botURL = CommonConstants.getSetting("TELEGRAM_API") + "/bot" + E12GenericUtility.checkNull(genericUtility.getColumnValue("TOKEN_ID", dom));
			String chatId = E12GenericUtility.checkNull(genericUtility.getColumnValue("CHAT_ID", dom));
			String filePath = E12GenericUtility.checkNull(genericUtility.getColumnValue("ATTACH_TEXT", dom));
			// Subject and body are joined by a newline, so when both are missing the text is just
			// "\n".
			String text = E12GenericUtility.checkNull(genericUtility.getColumnValue("SUBJECT", dom)) + "\n" + E12GenericUtility.checkNull(genericUtility.getColumnValue("BODY_TEXT", dom));
			byte[] response;
			// With an attachment the text goes only as the document's caption, not as a separate
			// message.
			if (!filePath.isEmpty())
			{
				// The multipart call carries chat_id and caption in the URL, so both are
				// URL-encoded in UTF-8.
				String query = "?chat_id=" + URLEncoder.encode(chatId, StandardCharsets.UTF_8) + "&caption=" + URLEncoder.encode(text, StandardCharsets.UTF_8);
				response = E12GenericUtility.makeMultipartRequest(botURL + "/sendDocument" + query, "document", new File(filePath));
			}
			else
			{
				String message = new JSONObject().put("chat_id", chatId).put("text", text).toString();
				response = E12GenericUtility.makeRequest(botURL + "/sendMessage", new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)), 0, null, "application/json");
			}
			JSONObject result = new JSONObject(new String(response, StandardCharsets.UTF_8));
			BaseLogger.log("3", userInfo, null, "Communication.communicate() Telegram ok [" + result.optBoolean("ok") + "]");
			// optBoolean answers false when "ok" is missing. A reply of
			// {"ok":false,"description":"X"} gives "SEND_FAILED X".
			return result.optBoolean("ok") ? "SEND_SUCCESS" : "SEND_FAILED " + result.optString("description");
		}
		catch (Exception e)
		{
			// Parse, network and file errors are logged and rethrown, so a transport failure
			// throws instead of answering SEND_FAILED.
			BaseLogger.log("0", userInfo, null, "Communication.communicate() : " + E12GenericUtility.getStackTrace(e));
			throw new ITMException(e);
		}
	}
}
