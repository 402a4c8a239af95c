/*
 * Reads and stores Usage records through the Hibernate SessionFactory that HibernateUtil builds
 * once. Saving commits and reports success as a boolean. The three queries return app ids,
 * instance indices or Usage lists filtered by app, instance index and a start time, and close the
 * session after listing without a commit.
 */
package com.sap.jpaas.clouddirector.adapters.dbadapter;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Every method starts a transaction on the factory's current session. A method that fails rolls
 * it back, which also ends the thread's session, so the next call on that thread begins afresh.
 */
public class DatabaseAdapter {
	private SessionFactory sf;

	/**
	 * Only the first adapter's arguments reach the database, since HibernateUtil keeps the factory
	 * it built first.
	 */
	public DatabaseAdapter(String local_db, String user, String password) {
		sf = HibernateUtil.getSessionFactory(local_db, user, password);
	}

	public int[] getStartedAppIds() {
		Session session = sf.getCurrentSession();
		session.beginTransaction();
		try {
			Query query = session.getNamedQuery("getStartedAppIds");
			// Each Integer is unboxed into the array in list order; an empty result gives a
			// zero-length array.
			List<Integer> idlist = query.list();
			int[] result = new int[idlist.size()];
			int i = 0;
			for (int id : idlist) {
				result[i++] = id;
			}
			session.close();
			return result;
		} catch (RuntimeException e) {
			session.getTransaction().rollback();
			throw e;
		}

	}

	public boolean saveUsage(Usage u) {
		try {
			Session session = sf.getCurrentSession();
			session.beginTransaction();
			session.save(u);
			session.getTransaction().commit();
			return true;
		} catch (Exception e) {
			Transaction tx = sf.getCurrentSession().getTransaction();
			if (tx.isActive())
				tx.rollback();
			return false;
		}
	}

	public List<Usage> getScalingUsages(int app_id, Date time, int index) {
		Session session = sf.getCurrentSession();
		session.beginTransaction();
		try {
			// Rows for one instance index of one app from the given time on; the >= includes a row
			// stamped exactly at that time.
			Query q = session
					.createQuery("from Usage where app_id= :app_id and instance_index= :index and timestamp >= :timestamp");
			q.setParameter("app_id", app_id);
			q.setParameter("timestamp", time);
			q.setParameter("index", index);
			List<Usage> ulist = q.list();
			session.close();
			return ulist;
		} catch (RuntimeException e) {
			session.getTransaction().rollback();
			throw e;
		}
	}

	public List<Integer> getDistinctInstanceIds(int app_id, Date time) {
		Session session = sf.getCurrentSession();
		session.beginTransaction();
		try {
			// Each instance index with at least one row for the app since the given time appears
			// once; each such index can be passed to getScalingUsages.
			Query q = session
					.createQuery("select distinct instance_index from Usage where app_id= :app_id and timestamp >= :timestamp");
			q.setParameter("app_id", app_id);
			q.setParameter("timestamp", time);
			List<Integer> result = q.list();
			session.close();
			return result;
		} catch (RuntimeException e) {
			session.getTransaction().rollback();
			throw e;
		}
	}
}
