/*
 * Builds one Hibernate SessionFactory for the process and returns that same instance on every
 * later call. The configuration comes from config/hibernate.cfg.xml with Usage registered as an
 * annotated entity. The URL, user and password passed in replace the file's connection settings.
 * Arguments on calls after the first successful build are ignored.
 */
package com.sap.jpaas.clouddirector.adapters.dbadapter;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;

public class HibernateUtil {

	/**
	 * Set only by a successful build; stays null after a failed one.
	 */
	private static SessionFactory sfactory;

	public static SessionFactory getSessionFactory(String db, String user,
			String password) {
		if (sfactory == null) {
			try {
				Configuration config = new Configuration();
				config.addAnnotatedClass(Usage.class);
				config.configure("config/hibernate.cfg.xml");
				// These puts come after configure, so they override the file's connection
				// properties rather than being overwritten by them.
				config.getProperties().put("hibernate.connection.url", db);
				config.getProperties().put("hibernate.connection.username",
						user);
				config.getProperties().put("hibernate.connection.password",
						password);
				// The registry takes the merged properties, so the factory connects with the
				// passed URL and credentials.
				ServiceRegistry sreg = new ServiceRegistryBuilder()
						.applySettings(config.getProperties())
						.buildServiceRegistry();
				sfactory = config.buildSessionFactory(sreg);
			} catch (Exception ex) {
				// On failure the error is thrown to the caller and the next call tries again.
				throw new HibernateException("Can't build the session factory for " + db, ex);
			}
		}
		return sfactory;
	}

}
