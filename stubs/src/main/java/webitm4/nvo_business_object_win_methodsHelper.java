package webitm4;

/**
 * Stand-in narrowing of a reference to the business-object component.
 */
public class nvo_business_object_win_methodsHelper
{
	public static nvo_business_object_win_methods narrow(org.omg.CORBA.Object object)
	{
		// A plain cast, with no _is_a check as a generated Helper makes, so a wrong reference
		// throws ClassCastException rather than BAD_PARAM.
		return (nvo_business_object_win_methods) object;
	}
}
