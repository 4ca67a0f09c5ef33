package ibase.system.config;

import java.util.Properties;

import javax.naming.Context;

import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

/**
 * The JNDI environment for looking up the beans, from the settings java.naming.factory.initial and
 * java.naming.provider.url.
 */
public class AppConnectParm
{
	/**
	 * Holds at most these two keys, and only those that are set.
	 */
	public Properties getProperty() throws ITMException
	{
		Properties props = new Properties();
		for (String key : new String[] { Context.INITIAL_CONTEXT_FACTORY, Context.PROVIDER_URL })
		{
			String value = E12GenericUtility.checkNull(CommonConstants.getSetting(key));
			// An unset or blank setting is left out of the environment rather than put in as
			// empty.
			if (!value.isEmpty())
			{
				props.put(key, value);
			}
		}
		return props;
	}
}
