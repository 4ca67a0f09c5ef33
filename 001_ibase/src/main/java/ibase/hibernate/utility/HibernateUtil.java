/*
 * Builds a Hibernate SessionFactory lazily the first time a data source name is asked for and
 * caches it, so later calls with that name return the same factory.
 */
package ibase.hibernate.utility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import ibase.hibernate.bean.DocContents;
import ibase.hibernate.bean.DocTransLink;
import ibase.hibernate.bean.DocTypeProc;
import ibase.hibernate.bean.RefSer;
import ibase.hibernate.bean.ShareDocs;
import ibase.hibernate.bean.UserDocContent;
import ibase.system.config.ConnDriver;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;

/**
 * One Hibernate SessionFactory per data source name, on the JDBC URL of the settings, with the
 * entities of ibase.hibernate.bean; Hibernate Search keeps its index in memory.
 */
public class HibernateUtil
{
	private static final Map<String, SessionFactory> sessionFactories = new ConcurrentHashMap<String, SessionFactory>();

	public static SessionFactory getSessionFactory(String tranDB)
	{
		// computeIfAbsent runs the build at most once per name even under concurrent calls; if the
		// build throws, nothing is cached and the next call tries again.
		return sessionFactories.computeIfAbsent(tranDB, HibernateUtil::buildSessionFactory);
	}

	private static SessionFactory buildSessionFactory(String tranDB)
	{
		Configuration configuration = new Configuration();
		configuration.setProperty("hibernate.connection.url", new ConnDriver().getDBUrl(tranDB));
		configuration.setProperty("hibernate.connection.username", CommonConstants.getSetting("DB_USER"));
		configuration.setProperty("hibernate.connection.password", E12GenericUtility.checkNull(CommonConstants.getSetting("DB_PASSWORD")));
		// The dialect is fixed to H2 whatever URL the data source gives.
		configuration.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
		// local-heap keeps each factory's search index in memory, so it starts empty again after a
		// restart.
		configuration.setProperty("hibernate.search.default.directory_provider", "local-heap");
		// Only these entity classes are mapped; a new entity must be added to this array or
		// Hibernate will not know it.
		for (Class<?> entity : new Class<?>[] { DocTypeProc.class, ShareDocs.class, UserDocContent.class, DocContents.class, DocTransLink.class, RefSer.class })
		{
			configuration.addAnnotatedClass(entity);
		}
		return configuration.buildSessionFactory();
	}
}
