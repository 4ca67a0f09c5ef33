package ibase.servlet;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Makes the application-wide state when the app starts: the map of pending workflow follow-ups
 * (pendingWrkflwMap), and the app's context for the parts that no request hands it to.
 */
public class AppContextListener implements ServletContextListener
{
	/**
	 * This is null until contextInitialized has run.
	 */
	public static ServletContext servletContext = null;

	@Override
	public void contextInitialized(ServletContextEvent event)
	{
		servletContext = event.getServletContext();
		// A concurrent map, because requests on many threads share this one instance.
		event.getServletContext().setAttribute("pendingWrkflwMap", new ConcurrentHashMap<String, String>());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event)
	{
	}
}
