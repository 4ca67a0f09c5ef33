package ibase.webitm.utility;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

/**
 * Sends one text message to the queue JMS_QUEUE of the broker JMS_BROKER_URL. The caller sets what
 * it needs on getMessage() (its JMS type), then send gives it its text and sends it.
 */
public class JMSSender
{
	private UserInfoBean userInfo;
	private Connection connection;
	private Session session;
	private TextMessage message;

	public JMSSender(UserInfoBean userInfo) throws ITMException
	{
		this.userInfo = userInfo;
		try
		{
			connection = new ActiveMQConnectionFactory(CommonConstants.getSetting("JMS_BROKER_URL")).createConnection();
			// The session is not transacted, so the message goes out on send without a commit.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			message = session.createTextMessage();
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
	}

	public Message getMessage()
	{
		return message;
	}

	/**
	 * One send per instance: the finally block closes the connection whether the send succeeded or
	 * not, which also closes its session and producer.
	 */
	public void send(String text) throws ITMException
	{
		try
		{
			// The caller's settings on getMessage(), such as its JMS type, stay on the message;
			// only the text is set here.
			message.setText(text);
			MessageProducer producer = session.createProducer(session.createQueue(CommonConstants.getSetting("JMS_QUEUE")));
			producer.send(message);
			BaseLogger.log("3", userInfo, null, "JMSSender.send() [" + message.getJMSType() + "]");
		}
		catch (Exception e)
		{
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				connection.close();
			}
			catch (Exception e)
			{
				BaseLogger.log("0", userInfo, null, "JMSSender.send() close : " + e);
			}
		}
	}
}
