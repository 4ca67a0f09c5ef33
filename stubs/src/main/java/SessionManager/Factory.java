package SessionManager;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Stand-in for the factory of an EAServer component: create gives a new instance of it.
 */
public class Factory extends ObjectImpl
{
	private final String componentName;
	private final String user;

	Factory(String componentName, String user)
	{
		this.componentName = componentName;
		this.user = user;
	}

	public org.omg.CORBA.Object create()
	{
		return new webitm4._st_nvo_business_object_win_methods(componentName, user);
	}

	@Override
	public String[] _ids()
	{
		return new String[] { "IDL:SessionManager/Factory:1.0" };
	}
}
