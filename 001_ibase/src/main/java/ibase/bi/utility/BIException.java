package ibase.bi.utility;

/**
 * Holds the error code of the last BI failure.
 */
public class BIException
{
	/**
	 * Static, so one code is shared by every caller and each failure overwrites it.
	 */
	private static int errorCode;

	public static void setErrorCode(int code)
	{
		errorCode = code;
	}
}
