package ibase.webitm.utility;

import org.json.JSONArray;
import org.json.JSONObject;

import ibase.utility.BaseException;

/**
 * The checked exception of the application layer; it wraps the exception that caused it. It is a
 * BaseException, so callers that handle the base layer's failures handle it too.
 */
public class ITMException extends BaseException
{
	private static final long serialVersionUID = 1L;

	public ITMException(Exception e)
	{
		super(e);
	}

	/**
	 * With format JSON, the message is the error as JSON for a client:
	 * {"Root":{"Errors":[{"error":{"type":"E","message":..,"description":..}}]}}.
	 */
	public ITMException(String format, Exception e)
	{
		// String.valueOf turns a null message into "null", so the "message" key is always present.
		// For any other format the message is e.getMessage(), which may be null.
		super("JSON".equalsIgnoreCase(format) ? new JSONObject().put("Root", new JSONObject().put("Errors", new JSONArray().put(new JSONObject().put("error",
			new JSONObject().put("type", "E").put("message", String.valueOf(e.getMessage())).put("description", e.toString()))))).toString() : e.getMessage(), e);
	}
}
