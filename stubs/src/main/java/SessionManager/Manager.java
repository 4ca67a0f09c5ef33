package SessionManager;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Stand-in for the EAServer session manager at a provider URL: it opens sessions for any user.
 */
public class Manager extends ObjectImpl
{
	private final String providerURL;

	public Manager(String providerURL)
	{
		this.providerURL = providerURL;
	}

	public Session createSession(String user, String password)
	{
		return new Session(providerURL, user);
	}

	@Override
	public String[] _ids()
	{
		return new String[] { "IDL:SessionManager/Manager:1.0" };
	}
}
