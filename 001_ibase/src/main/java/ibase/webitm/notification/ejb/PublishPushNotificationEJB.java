/*
 * Builds a JSON notification from the arguments, sends it to the push service address read from
 * the PUSH_SERVICE_URL setting, and returns the service's answer as text.
 */
package ibase.webitm.notification.ejb;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.ejb.Stateless;

import org.json.JSONArray;
import org.json.JSONObject;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Publishes push notifications to users through the push service at the PUSH_SERVICE_URL setting.
 */
@Stateless
public class PublishPushNotificationEJB
{
	/**
	 * Sends the message to the users; answers the service's answer.
	 */
	public String invockPushNotification(String message, String title, String notificationType, String refSer, ArrayList<String> userCodes, String refId, String url, String imageUrl,
		String fromUser, int badge, String priority, String channel, UserInfoBean userInfo) throws ITMException
	{
		// The service receives these snake_case fields; the user codes go as a JSON array and
		// badge as a number.
		JSONObject notification = new JSONObject().put("message", message).put("title", title).put("type", notificationType).put("ref_ser", refSer)
			.put("users", new JSONArray(userCodes)).put("ref_id", refId).put("url", url).put("image_url", imageUrl).put("from_user", fromUser).put("badge", badge)
			.put("priority", priority).put("channel", channel);
		// The body is sent as UTF-8 with the application/json content type.
		byte[] answer = E12GenericUtility.makeRequest(CommonConstants.getSetting("PUSH_SERVICE_URL"), new ByteArrayInputStream(notification.toString().getBytes(StandardCharsets.UTF_8)), 0, null,
			"application/json");
		BaseLogger.log("2", userInfo, null, "PublishPushNotificationEJB.invockPushNotification() to " + userCodes);
		// The answer bytes are decoded as UTF-8, whatever the service declares.
		return new String(answer, StandardCharsets.UTF_8);
	}
}
