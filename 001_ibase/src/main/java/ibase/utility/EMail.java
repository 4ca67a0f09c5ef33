/*
 * Builds one SMTP message from a small XML request and sends it. The request is parsed, and the
 * message is sent through the host and port of the settings, from the MAIL_FROM address.
 * Recipients, subject, body and content type come from the request's tags, and the method answers
 * "SUCCESS" once the send returns.
 */
package ibase.utility;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.w3c.dom.Document;

import ibase.webitm.utility.ITMException;

/**
 * Sends mail through the SMTP server of the settings (SMTP_HOST, SMTP_PORT, MAIL_FROM).
 */
public class EMail
{
	/**
	 * Sends the mail the XML describes: <root><TO_ADD/><CC_ADD/><BCC_ADD/><SUBJECT/><MESSAGE/>
	 * <MESSAGE_TYPE/></root>, the addresses separated by commas. Answers SUCCESS.
	 */
	public String sendMail(String mailXml, String attachments, UserInfoBean userInfo) throws ITMException
	{
		try
		{
			E12GenericUtility genericUtility = new E12GenericUtility();
			// The parsed Document is what each getColumnValue call below reads a tag from.
			Document mail = genericUtility.parseString(mailXml);
			Properties props = new Properties();
			props.put("mail.smtp.host", CommonConstants.getSetting("SMTP_HOST"));
			props.put("mail.smtp.port", CommonConstants.getSetting("SMTP_PORT"));
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(CommonConstants.getSetting("MAIL_FROM")));
			// Pairs each address tag with its recipient kind, so one loop fills To, Cc and Bcc in
			// turn.
			Object[][] recipients = { { "TO_ADD", Message.RecipientType.TO }, { "CC_ADD", Message.RecipientType.CC }, { "BCC_ADD", Message.RecipientType.BCC } };
			for (Object[] recipient : recipients)
			{
				String addresses = E12GenericUtility.checkNull(genericUtility.getColumnValue((String) recipient[0], mail));
				// A tag that comes out empty sets no recipients of that kind, so a mail with only
				// TO_ADD has no Cc or Bcc line.
				if (!addresses.isEmpty())
				{
					message.setRecipients((Message.RecipientType) recipient[1], InternetAddress.parse(addresses));
				}
			}
			message.setSubject(E12GenericUtility.checkNull(genericUtility.getColumnValue("SUBJECT", mail)));
			String messageType = E12GenericUtility.checkNull(genericUtility.getColumnValue("MESSAGE_TYPE", mail));
			// An empty MESSAGE_TYPE falls back to "text/plain"; a type of "text/html" becomes
			// "text/html; charset=UTF-8".
			message.setContent(E12GenericUtility.checkNull(genericUtility.getColumnValue("MESSAGE", mail)), (messageType.isEmpty() ? "text/plain" : messageType) + "; charset=UTF-8");
			Transport.send(message);
			BaseLogger.log("2", userInfo, null, "EMail.sendMail() sent [" + message.getSubject() + "]");
			return "SUCCESS";
		}
		catch (Exception e)
		{
			// Any failure while parsing, addressing or sending reaches the caller as an
			// ITMException.
			throw new ITMException(e);
		}
	}
}
