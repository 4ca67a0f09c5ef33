package ibase.utility;

/**
 * Writes levelled log lines, tagged with the user and the editor, for levels up to the LOG_LEVEL
 * setting ("0" errors, "2" info, "3" debug, "9" trace).
 */
public class BaseLogger
{
	public static void log(String level, UserInfoBean userInfo, String editorId, Object message)
	{
		String logLevel = E12GenericUtility.checkNull(CommonConstants.getSetting("LOG_LEVEL"));
		// Without LOG_LEVEL every line is printed. Both values must be integers, or parseInt
		// throws. LOG_LEVEL 2 prints levels 0 and 2 but not 3.
		if (logLevel.isEmpty() || Integer.parseInt(level) <= Integer.parseInt(logLevel))
		{
			System.out.println("[" + level + "] [" + (userInfo == null ? "" : userInfo.getLoginCode()) + "] [" + E12GenericUtility.checkNull(editorId) + "] " + message);
		}
	}

	/**
	 * An info line ("2") of no user.
	 */
	public static void info(String message)
	{
		log("2", null, null, message);
	}
}
