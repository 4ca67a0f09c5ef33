package stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the EJB container's naming: lookup("ibase/<Bean>/local" or ".../remote") makes a
 * new <Bean> from the first of the packages that the environment's PROVIDER_URL lists (comma
 * separated). Where the bean names its view with @Local(X.class) or @Remote(X.class) and does not
 * implement X, it hands out a Proxy of X that forwards each call to the bean's method of the same
 * name and parameter types. Every other Context operation is refused.
 */
public class BeanContextFactory implements InitialContextFactory
{
	@Override
	public Context getInitialContext(Hashtable<?, ?> environment)
	{
		String[] packages = String.valueOf(environment.get(Context.PROVIDER_URL)).split(",");
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, (proxy, method, args) -> {
			if ("lookup".equals(method.getName()) && args[0] instanceof String)
			{
				return lookup((String) args[0], packages);
			}
			if ("close".equals(method.getName()))
			{
				return null;
			}
			throw new OperationNotSupportedException(method.getName());
		});
	}

	private static Object lookup(String name, String[] packages) throws NamingException
	{
		String[] parts = name.split("/");
		String beanName = parts.length > 1 ? parts[1] : name;
		for (String beanPackage : packages)
		{
			Class<?> beanClass;
			try
			{
				beanClass = Class.forName(beanPackage.trim() + "." + beanName, true, Thread.currentThread().getContextClassLoader());
			}
			catch (ClassNotFoundException e)
			{
				continue;
			}
			try
			{
				// Only the no-argument constructor runs; an EJB container would also inject the
				// bean's resources and call its @PostConstruct method, which never happens here.
				Object bean = beanClass.getDeclaredConstructor().newInstance();
				Local local = beanClass.getAnnotation(Local.class);
				Remote remote = beanClass.getAnnotation(Remote.class);
				Class<?>[] views = name.endsWith("/remote") ? (remote == null ? null : remote.value()) : (local == null ? null : local.value());
				if (views == null || views.length == 0 || views[0].isInstance(bean))
				{
					return bean;
				}
				return Proxy.newProxyInstance(views[0].getClassLoader(), new Class<?>[] { views[0] }, (proxy, method, args) -> {
					try
					{
						return beanClass.getMethod(method.getName(), method.getParameterTypes()).invoke(bean, args);
					}
					catch (InvocationTargetException e)
					{
						throw e.getCause();
					}
				});
			}
			catch (ReflectiveOperationException e)
			{
				NamingException namingException = new NamingException("Cannot make " + name);
				namingException.setRootCause(e);
				throw namingException;
			}
		}
		throw new NameNotFoundException(name);
	}
}
