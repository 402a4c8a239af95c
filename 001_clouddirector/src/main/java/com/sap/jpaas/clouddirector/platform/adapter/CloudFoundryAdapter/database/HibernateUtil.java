package com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;

public class HibernateUtil {
	
	private static SessionFactory sfactory;
	public static SessionFactory getSessionFactory(String db,String user,String password) {
		// Built only on the first call, and later arguments are ignored. If building fails, the
		// error is thrown to the caller and the next call tries again.
		if(sfactory==null) {
		try {
			 
			Configuration config = new Configuration();
			config.addAnnotatedClass(SystemMetrics.class);
			config.addAnnotatedClass(UserMetrics.class);
			config.configure("resources/config/hibernate.cfg.xml");
			// These are put after the config file is read, so they override any URL, user or
			// password set there.
			config.getProperties().put("hibernate.connection.url", db);
			config.getProperties().put("hibernate.connection.username", user);
			config.getProperties().put("hibernate.connection.password", password);
			ServiceRegistry sreg =new ServiceRegistryBuilder().applySettings(config.getProperties()).buildServiceRegistry();
			sfactory= config.buildSessionFactory(sreg);
			
			
		} catch(Exception ex) {
			throw new HibernateException("Can't build the session factory for " + db, ex);
		}
		}
		return sfactory;
	}
}
