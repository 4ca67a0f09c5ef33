package SessionManager;

/**
 * Stand-in narrowing of a reference to a component factory.
 */
public class FactoryHelper
{
	public static Factory narrow(org.omg.CORBA.Object object)
	{
		// A plain cast: a wrong type throws ClassCastException, not the BAD_PARAM of a CORBA
		// helper.
		return (Factory) object;
	}
}
