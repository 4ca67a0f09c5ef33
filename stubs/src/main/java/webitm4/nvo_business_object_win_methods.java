package webitm4;

/**
 * Stand-in for the interface of the EAServer business-object component.
 */
public interface nvo_business_object_win_methods extends org.omg.CORBA.Object
{
	String gbf_post(String componentName, String tranId, String xtraParams, String forcedFlag);
}
