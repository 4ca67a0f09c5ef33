package ibase.wrkflw.utility;

import ibase.utility.BaseLogger;

/**
 * The log of the workflow parts.
 */
public class WorkflowLogger
{
	public static void info(String message)
	{
		// Every message is logged at level "2", tagged "workflow", with no user.
		BaseLogger.log("2", null, "workflow", message);
	}
}
