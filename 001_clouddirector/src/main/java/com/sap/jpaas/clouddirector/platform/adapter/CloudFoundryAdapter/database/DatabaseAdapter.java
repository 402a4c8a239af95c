package com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Reads and writes metric rows through one shared session factory. Each method begins a
 * transaction on the factory's current session. A method that fails rolls it back, which also
 * ends the thread's session, so the next call on that thread begins afresh.
 */
public class DatabaseAdapter {
	private SessionFactory sf;

	/**
	 * All adapters share the factory built on the first call, so the connection details given to
	 * later instances are ignored.
	 */
	public DatabaseAdapter(String local_db,String user,String password) {
		this.sf = HibernateUtil.getSessionFactory(local_db,user,password);
	}

	// get the app ids of applications that are currently running
	public int[] getRunningAppIds() {
		Session session = sf.getCurrentSession();
		session.beginTransaction();
		try {
			Query query = session.getNamedQuery("getStartedAppIds");
			List<Integer> idlist = query.list();
			// An empty result gives an empty array. A null id in the list would throw on unboxing.
			int[] result = new int[idlist.size()];
			int i = 0;
			for (Integer id : idlist) {
				result[i++] = id;
			}
			session.close();
			return result;
		} catch (RuntimeException e) {
			session.getTransaction().rollback();
			throw e;
		}

	}

	// save system metrics
	public void saveSystemMetrics(SystemMetrics systemMetrics) {
		// Failures are printed and not rethrown, so the caller cannot tell whether the row was
		// stored.
		try {
			Session session = sf.getCurrentSession();
			session.beginTransaction();
			session.save(systemMetrics);
			session.getTransaction().commit();
		} catch (Exception e) {
			Transaction tx = sf.getCurrentSession().getTransaction();
			if (tx.isActive())
				tx.rollback();
			e.printStackTrace();
		}

	}

	public List<SystemMetrics> getSystemMetrics(int app_id,int index,Date time) {
		Session session= sf.getCurrentSession();
		session.beginTransaction();
		try {
		  // The time bound is inclusive. All three named parameters must be bound before list()
		  // runs.
		  Query q =session.createQuery("from Usage where app_id= :app_id and instance_index= :index and timestamp >= :timestamp");
		  q.setParameter("app_id",app_id);
		  q.setParameter("timestamp",time);
		  q.setParameter("index",index);
		  List<SystemMetrics> ulist= q.list();
		  session.close();
		  return ulist;
		} catch (RuntimeException e) {
			session.getTransaction().rollback();
			throw e;
		}
	}


	// get ids of the instances of a particular application's process since a
	// particular time
		public int[] getInstanceIds(int app_id,Date time) {
			Session session= sf.getCurrentSession();
			session.beginTransaction();
			try {
			  // distinct means each instance index appears once, however many samples it has since
			  // the given time.
			  Query q =session.createQuery("select distinct instance_index from Usage"
			  		+ " where app_id= :app_id and timestamp >= :timestamp");
			  q.setParameter("app_id",app_id);
			  q.setParameter("timestamp",time);
			  List<Integer> idlist= q.list();
				int[] result = new int[idlist.size()];
				int i = 0;
				for (Integer id : idlist) {
					result[i++] = id;
				}
			  session.close();
			  return result;
			} catch (RuntimeException e) {
				session.getTransaction().rollback();
				throw e;
			}
		}

		//save user metrics for an application
	public void saveUserMetrics(UserMetrics userMetrics) {
		try {
			Session session = sf.getCurrentSession();
			session.beginTransaction();
			session.save(userMetrics);
			session.getTransaction().commit();
		} catch (Exception e) {
			Transaction tx = sf.getCurrentSession().getTransaction();
			if (tx.isActive())
				tx.rollback();
			e.printStackTrace();
		}

	}

	public List<UserMetrics> getUserMetrics(int app_id, Date time) {
		Session session= sf.getCurrentSession();
		session.beginTransaction();
		try {
		  // A row stamped exactly at the given time is included.
		  Query q =session.createQuery("from UserMetrics where app_id= :app_id and timestamp >= :timestamp");
		  q.setParameter("app_id",app_id);
		  q.setParameter("timestamp",time);
		  List<UserMetrics> llist= q.list();
		  session.close();
		  return llist;
		} catch (RuntimeException e) {
			session.getTransaction().rollback();
			throw e;
		}
	}
}
