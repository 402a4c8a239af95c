/*
 * Tests ProvisionedServiceDAO against a file-based H2 database in a new temporary directory:
 * adding, listing by service type, update-or-create by name, deleting by name, refusing a
 * duplicate name, and closing every session it opens.
 */
package com.sap.jpaas.servicenode.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.stat.Statistics;
import org.junit.Test;

public class ProvisionedServiceDAOTest {

	private static ProvisionedService service(String name, String type, String plan) {
		ProvisionedService s = new ProvisionedService();
		s.setName(name);
		s.setServiceType(type);
		s.setPlan(plan);
		s.setProv_info("{\"name\":\"" + name + "\"}");
		return s;
	}

	private static List<String> plans(List<ProvisionedService> services) {
		List<String> result = new ArrayList<String>();
		for (ProvisionedService s : services)
			result.add(s.getName() + ":" + s.getPlan());
		// Sorted, so the comparisons do not depend on the order in which the DAO returns rows.
		Collections.sort(result);
		return result;
	}

	@Test
	public void storesListsUpdatesAndDeletes() throws Exception {
		String db = "jdbc:h2:" + Files.createTempDirectory("dao").resolve("local").toAbsolutePath();
		ProvisionedServiceDAO dao = new ProvisionedServiceDAO(db);
		SessionFactory sf = HibernateUtil.getSessionFactory(db);
		Statistics sessions = sf.getStatistics();
		// Enabled before the first DAO call, so the open and close counts compared at the end
		// cover every call, the failed add included.
		sessions.setStatisticsEnabled(true);

		dao.addProvisionedService(service("d1", "MaxaaS", "free"));
		dao.addProvisionedService(service("o1", "Other", "free"));
		assertEquals(List.of("d1:free"), plans(dao.getProvisionedServices("MaxaaS")));

		// d1 is stored, so its plan is updated to paid; d2 is not, so it is created.
		dao.updateorCreate(service("d1", "MaxaaS", "paid"));
		dao.updateorCreate(service("d2", "MaxaaS", "free"));
		assertEquals(List.of("d1:paid", "d2:free"), plans(dao.getProvisionedServices("MaxaaS")));

		ProvisionedService gone = new ProvisionedService();
		// Only the name is set, which is enough for the delete.
		gone.setName("d1");
		dao.deleteProvisionedService(gone);
		assertEquals(List.of("d2:free"), plans(dao.getProvisionedServices("MaxaaS")));
		assertEquals(List.of("o1:free"), plans(dao.getProvisionedServices("Other")));

		// a name that is stored already fails
		assertThrows(RuntimeException.class, () -> dao.addProvisionedService(service("d2", "MaxaaS", "paid")));
		assertEquals(List.of("d2:free"), plans(dao.getProvisionedServices("MaxaaS")));
		// every session is closed
		assertEquals(sessions.getSessionOpenCount(), sessions.getSessionCloseCount());
	}
}
