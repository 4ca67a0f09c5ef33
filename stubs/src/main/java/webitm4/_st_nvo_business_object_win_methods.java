package webitm4;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Stand-in for the EAServer business-object component: gbf_post posts the transaction through the
 * named PowerBuilder object, which can't be had here; it answers that the transaction was posted,
 * from what it was sent, and keeps each call (received).
 */
public class _st_nvo_business_object_win_methods extends ObjectImpl implements nvo_business_object_win_methods
{
	public static final List<String[]> received = new CopyOnWriteArrayList<String[]>();
	private final String componentName;
	private final String user;

	public _st_nvo_business_object_win_methods(String componentName, String user)
	{
		this.componentName = componentName;
		this.user = user;
	}

	@Override
	public String gbf_post(String objectName, String tranId, String xtraParams, String forcedFlag)
	{
		// Answers locally; an IDL-generated stub would send the call through the ORB.
		received.add(new String[] { componentName, user, objectName, tranId, xtraParams, forcedFlag });
		String message = (objectName + " posted " + tranId + ", forced [" + forcedFlag + "]").replace("&", "&amp;").replace("<", "&lt;");
		return "<Root><Errors><error id=\"POSTED\" type=\"S\"><message>" + message + "</message></error></Errors></Root>";
	}

	@Override
	public String[] _ids()
	{
		return new String[] { "IDL:webitm4/nvo_business_object_win_methods:1.0" };
	}
}
