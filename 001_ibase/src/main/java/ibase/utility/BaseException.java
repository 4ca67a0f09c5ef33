package ibase.utility;

/**
 * The checked exception of the base layer; it wraps the exception that caused it.
 */
public class BaseException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * e must not be null, because its message becomes this exception's message.
	 */
	public BaseException(Exception e)
	{
		super(e.getMessage(), e);
	}

	/**
	 * Lets subclasses give their own message while keeping the cause.
	 */
	protected BaseException(String message, Exception e)
	{
		super(message, e);
	}
}
