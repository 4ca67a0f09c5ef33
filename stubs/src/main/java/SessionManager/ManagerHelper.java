package SessionManager;

/**
 * Stand-in narrowing of a reference to the session manager.
 */
public class ManagerHelper
{
	public static Manager narrow(org.omg.CORBA.Object object)
	{
		return (Manager) object;
	}
}
