package ibase.system.config;

import java.util.Properties;

import javax.naming.Context;

import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

/**
 * The JNDI environment for looking up the beans, from the setting java.naming.factory.initial.
 */
public class AppConnectParm
{
	public Properties getProperty() throws ITMException
	{
		Properties props = new Properties();
		String factory = E12GenericUtility.checkNull(CommonConstants.getSetting(Context.INITIAL_CONTEXT_FACTORY));
		if (!factory.isEmpty())
		{
			props.put(Context.INITIAL_CONTEXT_FACTORY, factory);
		}
		return props;
	}
}
