package stubs;

import java.util.Arrays;

import org.apache.activemq.broker.BrokerService;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Starts the HTTP stand-ins on the localhost ports that the settings name: TELEGRAM_PORT (8091)
 * with the bot tokens TELEGRAM_TOKENS, EXT_API_PORT (8092) with EXT_API_USER and EXT_API_PASSWORD,
 * SOAP_PORT (8093) for the SOAP action services, PUSH_PORT (8094) for the push service,
 * DEFAULT_VALUE_PORT (8095) for the default-value REST services, PYTHON_AI_PORT (8096) for the Python AI
 * services with the vector index VECTOR_INDEX (a JSON file, if any), WIT_PORT (8097) and RASA_PORT (8098)
 * for the language engines, each a system property; and the JMS broker
 * (ActiveMQ's, a served package) at JMS_BROKER_URL (tcp://localhost:61616) and the SMTP server
 * (GreenMail, a served package) at SMTP_PORT (3025).
 */
public class StandIns
{
	public static void main(String[] args) throws Exception
	{
		new TelegramBotApi(Integer.getInteger("TELEGRAM_PORT", 8091), Arrays.asList(System.getProperty("TELEGRAM_TOKENS", "123456:TEST-TOKEN").split(",")));
		new ExternalRestApi(Integer.getInteger("EXT_API_PORT", 8092), System.getProperty("EXT_API_USER", "apiuser"), System.getProperty("EXT_API_PASSWORD", "apipass"));
		new SoapActionService(Integer.getInteger("SOAP_PORT", 8093));
		new PushNotificationService(Integer.getInteger("PUSH_PORT", 8094));
		new DefaultValueService(Integer.getInteger("DEFAULT_VALUE_PORT", 8095));
		new PythonAIServices(Integer.getInteger("PYTHON_AI_PORT", 8096), System.getProperty("VECTOR_INDEX"));
		new NluEngine(Integer.getInteger("WIT_PORT", 8097));
		new NluEngine(Integer.getInteger("RASA_PORT", 8098));
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(System.getProperty("JMS_BROKER_URL", "tcp://localhost:61616"));
		broker.start();
		new GreenMail(new ServerSetup(Integer.getInteger("SMTP_PORT", 3025), "localhost", ServerSetup.PROTOCOL_SMTP)).start();
		System.out.println("Stand-ins started");
	}
}
