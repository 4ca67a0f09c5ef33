package stubs;

import java.util.Arrays;

/**
 * Starts the HTTP stand-ins on the localhost ports that the settings name: TELEGRAM_PORT (8091)
 * with the bot tokens TELEGRAM_TOKENS, EXT_API_PORT (8092) with EXT_API_USER and EXT_API_PASSWORD,
 * each a system property.
 */
public class StandIns
{
	public static void main(String[] args) throws Exception
	{
		new TelegramBotApi(Integer.getInteger("TELEGRAM_PORT", 8091), Arrays.asList(System.getProperty("TELEGRAM_TOKENS", "123456:TEST-TOKEN").split(",")));
		new ExternalRestApi(Integer.getInteger("EXT_API_PORT", 8092), System.getProperty("EXT_API_USER", "apiuser"), System.getProperty("EXT_API_PASSWORD", "apipass"));
		System.out.println("Stand-ins started");
	}
}
