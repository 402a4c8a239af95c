package com.sap.jpaas.servicenode.dao;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;

public class HibernateUtil 
{
	private static SessionFactory sfactory = null;
	
	/**
	 * Built on the first call only; later calls ignore db. If building fails, the error is thrown
	 * to the caller and the next call tries again.
	 */
	public static SessionFactory  getSessionFactory(String db)
	{
		if (sfactory == null)
		{
			try
			{
		    	Configuration config = new Configuration().configure("resources/hibernate.cfg.xml").addAnnotatedClass(ProvisionedService.class);
		    	
		    	// Put after configure(), so this URL replaces any URL set in the XML file.
		    	config.getProperties().put("hibernate.connection.url",db);
		    	
		    	ServiceRegistry sreg = new ServiceRegistryBuilder().applySettings(config.getProperties()).buildServiceRegistry();
		    	
		    	sfactory = config.buildSessionFactory(sreg);
		    }
		    
			catch(Exception ex)
		    {
		    	throw new HibernateException("Can't build the session factory for " + db, ex);
		    }
		}
		
        return sfactory;
      }
}
