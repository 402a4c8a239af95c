/*
 * Runs create, read, update and delete operations on ProvisionedService records, each opening its
 * own session from HibernateUtil's shared factory; only the first URL passed to HibernateUtil ever
 * takes effect. Write methods roll back and rethrow on a runtime failure, and each session is
 * closed in a finally block.
 */
package com.sap.jpaas.servicenode.dao;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class ProvisionedServiceDAO 
{
	private String db_url;

	
	public ProvisionedServiceDAO(String db)
	{
		this.db_url =db ;
	}
	public void addProvisionedService(ProvisionedService pService)
	{
		Session sess = HibernateUtil.getSessionFactory(db_url).openSession();
		Transaction txn = null ;
		try {
			txn = sess.beginTransaction();
			sess.save(pService);
			txn.commit();
		} catch (RuntimeException e) {
			// txn stays null if beginTransaction itself throws, so rollback runs only once a
			// transaction exists.
			if (txn != null)
				txn.rollback();
			throw e;
		} finally {
			sess.close();
		}
	
	}
	
	public void deleteProvisionedService(ProvisionedService serv)
	{
		Session sess = HibernateUtil.getSessionFactory(db_url).openSession();
		Transaction txn = null ;
		try {
			txn = sess.beginTransaction();
			sess.delete(serv);
			txn.commit();
		} catch (RuntimeException e) {
			if (txn != null)
				txn.rollback();
			throw e;
		} finally {
			sess.close();
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public List<ProvisionedService> getProvisionedServices(String serviceType)
	{
		Session sess = HibernateUtil.getSessionFactory(db_url).openSession();		
		try {
			// Filters on serviceType, not the name key.
			return sess.createQuery("from ProvisionedService where serviceType = :name")
					.setParameter("name",serviceType).list();
		} finally {
			sess.close();
		}
	}
	
	public void updateorCreate(ProvisionedService pService)
	{
		Session sess = HibernateUtil.getSessionFactory(db_url).openSession();
		
		try {
			// Looks the record up by primary key: if found, the given object replaces it by
			// update, otherwise addProvisionedService inserts it in a separate session and
			// transaction.
			if (sess.get(ProvisionedService.class, pService.getName()) != null)
			{
				// detach the loaded instance so the given one can be updated
				sess.clear();
				Transaction txn = sess.beginTransaction();
				sess.update(pService);
				txn.commit();
			}
			
			else
				addProvisionedService(pService);
		} finally {
			sess.close();
		}
	}
	

}
