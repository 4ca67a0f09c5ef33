package ibase.webitm.utility;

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
}
