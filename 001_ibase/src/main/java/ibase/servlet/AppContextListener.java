package ibase.servlet;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Makes the application-wide state when the app starts: the map of pending workflow follow-ups
 * (pendingWrkflwMap).
 */
public class AppContextListener implements ServletContextListener
{
	@Override
	public void contextInitialized(ServletContextEvent event)
	{
		event.getServletContext().setAttribute("pendingWrkflwMap", new ConcurrentHashMap<String, String>());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event)
	{
	}
}
