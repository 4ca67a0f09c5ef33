package SessionManager;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Stand-in for an EAServer session: lookup of a "package/component" name gives its factory.
 */
public class Session extends ObjectImpl
{
	private final String providerURL;
	private final String user;

	Session(String providerURL, String user)
	{
		this.providerURL = providerURL;
		this.user = user;
	}

	public org.omg.CORBA.Object lookup(String componentName)
	{
		return new Factory(componentName, user);
	}

	@Override
	public String[] _ids()
	{
		return new String[] { "IDL:SessionManager/Session:1.0" };
	}
}
