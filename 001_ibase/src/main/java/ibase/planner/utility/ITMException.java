package ibase.planner.utility;

/**
 * The checked exception of the planner's utilities; it wraps the exception that caused it.
 */
public class ITMException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * e must not be null, because its message becomes this exception's message.
	 */
	public ITMException(Exception e)
	{
		super(e.getMessage(), e);
	}
}
