/*
 * Sends Telegram messages by handing an XML payload to Communication.communicate under the channel
 * name "Telegram". The text and file overloads build that payload in buildXMLString, which reads
 * the user's bot token and chat id from USER_ACC_CHANNEL for the login code and app id TLG_APPVIS,
 * while the XML overload sends the caller's payload unchanged. Each of these overloads returns
 * communicate's result, or "SEND_FAILED " plus the exception message when any step throws.
 */
package ibase.ejb;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;
import ibase.webitm.utility.commonCommunication.utilty.Communication;

public class E12TelegramComp {

	/**
	 * Every send call overwrites these fields, so after a call they hold that call's user, payload
	 * and Communication instance; message is set only by the text overload.
	 */
	private UserInfoBean userInfo;
	String XMLString;
	String message;
	Communication communication;
	public String sendTelegram() {
		return "";
	}
	
	/**
	 * Sends a text message with a subject. If any step throws, the error is logged and
	 * "SEND_FAILED" with its message is returned.
	 */
	public String sendTelegram(String subject, String message, UserInfoBean userInfo) {
		String resultStr = "SEND_SUCCESS";
		try {
			this.userInfo = userInfo;
			this.message = message;
			communication = new Communication();
			XMLString = buildXMLString(this.userInfo, subject, message, "");
			resultStr = communication.communicate("Telegram", XMLString, "", userInfo, "");
			BaseLogger.log("3", userInfo, null, "ResultStr=["+resultStr+"]");
		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("3", userInfo, null, "Error in sendTelegramMessage " + e.getMessage());
			resultStr = "SEND_FAILED " + e.getMessage();
		}
		return resultStr;
	}
	
	/**
	 * Sends a file reference: buildXMLString gets an empty subject and message, so the payload
	 * carries its fixed file-branch body and subject; an empty filePath falls to the text branch
	 * instead.
	 */
	public String sendTelegram(String filePath, UserInfoBean userInfo, boolean isAttachment) {
		// On an exception this returns "SEND_FAILED", the same as the text overload.
		String resultStr = "SEND_SUCCESS";
		try {
			this.userInfo = userInfo;
			XMLString = buildXMLString(this.userInfo, "", "", filePath);
			communication = new Communication();
			resultStr = communication.communicate("Telegram", XMLString, "", userInfo, "");
			BaseLogger.log("3", userInfo, null, "ResultStr=["+resultStr+"]");
		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("3", userInfo, null, "Error in sendTelegramMessage " + e.getMessage());
			resultStr = "SEND_FAILED " + e.getMessage();
		}
		return resultStr;
	}
	
	/**
	 * The caller's XML goes to communicate unchanged, with no database lookup, so it must already
	 * hold the token, chat id and text elements that buildXMLString would add.
	 */
	public String sendTelegram(String XMLString, UserInfoBean userInfo) {
		String resultStr = "SEND_SUCCESS";
		try {
			this.userInfo = userInfo;
			communication = new Communication();
			resultStr = communication.communicate("Telegram", XMLString, "", userInfo, "");
			BaseLogger.log("3", userInfo, null, "ResultStr=["+resultStr+"]");
		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("3", userInfo, null, "Error in sendTelegramMessage " + e.getMessage());
			resultStr = "SEND_FAILED " + e.getMessage();
		}
		return resultStr;
	}
	
	/**
	 * Builds, for example,
	 * <Root><TOKEN_ID>…</TOKEN_ID><CHAT_ID>…</CHAT_ID><BODY_TEXT>…</BODY_TEXT><SUBJECT>…</SUBJECT></Root>,
	 * with ATTACH_TEXT before BODY_TEXT for a file; a login code of o'neil gives the filter
	 * USER_ID='o''neil' AND APP_ID='TLG_APPVIS'.
	 */
	private String buildXMLString(UserInfoBean userInfo, String subject, String message, String filePath) throws ITMException{
		StringBuilder XMLString = new StringBuilder("<Root>");
		E12GenericUtility genericUtility = new E12GenericUtility();

		String tblName = "USER_ACC_CHANNEL", file = "";
		String tokenId = "";
		String chatId = "";
		file = E12GenericUtility.checkNull(filePath);
		String transDB=userInfo.getTransDB();
		transDB = "APPVIS";
		try {
		   DBAccessEJB dbAccess = new DBAccessEJB();
		   // quotes in the login code are doubled so they cannot end the SQL literal
		   String loginCode = userInfo.getLoginCode();
		   if (loginCode != null) {
			   loginCode = loginCode.replace("'", "''");
		   }
		   // Token and chat id come from two separate lookups with the same filter.
		   tokenId = dbAccess.getDBColumnValue(tblName, "TOKEN_ID", "USER_ID='"+loginCode+"' AND APP_ID='TLG_APPVIS'", transDB);
		   chatId = dbAccess.getDBColumnValue(tblName, "CHANNEL_UUID", "USER_ID='"+loginCode+"' AND APP_ID='TLG_APPVIS'", transDB);
		    BaseLogger.log("3", userInfo, null, "sendTelegramMessage tokenId found=["+(E12GenericUtility.checkNull(tokenId).length() > 0)+"]");
		    BaseLogger.log("3", userInfo, null, "Got Telegram Chat Id=["+chatId+"]");
		    BaseLogger.log("3", userInfo, null, "Got Telegram Message =["+message+"]");
		    XMLString.append("<TOKEN_ID><![CDATA["+tokenId+"]]></TOKEN_ID>");
		    XMLString.append("<CHAT_ID><![CDATA["+chatId+"]]></CHAT_ID>");
			// With a file, the given subject and message are ignored and fixed body and subject
			// texts are sent.
			if (!(E12GenericUtility.checkNull(filePath).equals(""))) {
				BaseLogger.log("3", userInfo, null, "Sendin file to telegram");
				XMLString.append("<ATTACH_TEXT><![CDATA["+file+"]]></ATTACH_TEXT>");
				XMLString.append("<BODY_TEXT><![CDATA[Please download]]></BODY_TEXT>");
				XMLString.append("<SUBJECT><![CDATA[Report File]]></SUBJECT>");
			}
			else {
				// CDATA keeps characters such as < and & in the message from being read as markup.
				XMLString.append("<BODY_TEXT><![CDATA["+ E12GenericUtility.checkNull(message) +"]]></BODY_TEXT>");
				XMLString.append("<SUBJECT><![CDATA["+ E12GenericUtility.checkNull(subject) +"]]></SUBJECT>");

			}

		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("3", userInfo, null, "Error in generateXMLStringForTelegram " + e.getMessage());
			// nothing is sent when the token or chat id cannot be read
			throw new ITMException(e);
		}
		// Reached only when both lookups succeeded, because the catch above rethrows.
		XMLString.append("</Root>");

		// the bot token is not written to the log
		BaseLogger.log("3", userInfo, null, "XMLString from generateXMLStringForTelegram ==>"+XMLString.toString().replace("<TOKEN_ID><![CDATA["+tokenId+"]]>", "<TOKEN_ID><![CDATA[***]]>"));
		return XMLString.toString();
	
	}

}
