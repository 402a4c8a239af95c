/*
 * Tests that AggregationDaemon.aggregateUsages drains the static system and router metric pools of
 * CloudFoundryAdapter into usage and user metrics rows, averaged per app instance and per app, and
 * that draining copes with threads still adding samples. Each test constructs the adapter and
 * assigns a new DEA table before filling the pools; the last test checks that a failed save leaves
 * the database adapter usable.
 */
package com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter;

import static org.junit.Assert.assertEquals;

import com.sap.jpaas.clouddirector.Fixture;
import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database.DatabaseAdapter;
import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database.UserMetrics;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * Aggregation of the pooled DEA and router messages into rows of the cloud controller database.
 */
public class AggregationDaemonTest {

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> json(String text) throws Exception {
		return new ObjectMapper().readValue(text, HashMap.class);
	}

	private static String usage(int app, int index, Object cpu, Object mem, Object disk) {
		return "{\"droplet\":" + app + ",\"index\":" + index + ",\"stats\":{\"usage\":{\"cpu\":" + cpu + ",\"mem\":"
				+ mem + ",\"disk\":" + disk + "}}}";
	}

	private static DatabaseAdapter db() {
		return new DatabaseAdapter(Fixture.SHIPPED.get("local_db").toString(), Fixture.SHIPPED.get("db_user").toString(),
				Fixture.SHIPPED.get("db_password").toString());
	}

	@Test
	public void groupsByAppInstanceAndAverages() throws Exception {
		// a locale that writes decimals with a comma
		Locale.setDefault(Locale.GERMANY);
		// b is a*10+1, so app a with index 12 and app b with index 2 both read as the digits of a
		// followed by 12 when id and index are written together; the rows must still keep them
		// apart.
		int a = Fixture.appId(), b = a * 10 + 1;
		AggregationDaemon daemon = new AggregationDaemon(null, db());

		new CloudFoundryAdapter();
		// For a/0, cpu 10.0 and 20 give 15.0, mem 100.5 and 200 give 150.25, and disk 2048 and
		// 4096 give 3072, expected as 3; for a/1, cpu 1, 1.0 and 0 give 0.67 to two places; the
		// last message, without stats, changes no row.
		for (String m : new String[] { usage(a, 0, 10.0, 100.5, 2048), usage(a, 0, 20, 200, 4096),
				usage(a, 1, 1, 0, 0), usage(a, 1, 1.0, 0, 0), usage(a, 1, 0, 0, 0),
				// a with index 12 and b with index 2 are two instances
				usage(a, 12, 1, 0, 0), usage(b, 2, 3, 0, 0), "{\"droplet\":" + a + ",\"index\":0}" })
			CloudFoundryAdapter.systemMetricPool.add(json(m));

		CloudFoundryAdapter.deaTable = new DeaTable(10);
		CloudFoundryAdapter.deaTable.putNewDea("i-" + a, "10.9.0.1");
		CloudFoundryAdapter.deaTable.setDeaStatus("i-" + a, DeaTable.Status.ENGAGED, a);
		// a timeout first adds no latency sample
		for (String m : new String[] { "{\"host\":\"10.9.0.1\",\"latency_ms\":0,\"timeout\":true}",
				"{\"host\":\"10.9.0.1\",\"latency_ms\":100,\"timeout\":false}",
				"{\"host\":\"10.9.0.1\",\"latency_ms\":300,\"timeout\":false}",
				"{\"host\":\"10.9.0.2\",\"latency_ms\":900,\"timeout\":false}" })
			CloudFoundryAdapter.userMetricPool.add(json(m));

		daemon.aggregateUsages();

		List<List<Object>> usages = Fixture.rows("select app_id, instance_index, cpu_usage, mem_usage, disk_usage"
				+ " from usage where app_id in (?, ?) order by app_id, instance_index", a, b);
		assertEquals(List.of(List.of(a, 0, 15.0, 150.25, 3), List.of(a, 1, 0.67, 0.0, 0), List.of(a, 12, 1.0, 0.0, 0),
				List.of(b, 2, 3.0, 0.0, 0)), usages);
		assertEquals(List.of(List.of(200.0, 1)),
				Fixture.rows("select avg_latency, dropped_reqs from usermetrics where app_id = ?", a));
		assertEquals(0, CloudFoundryAdapter.systemMetricPool.size() + CloudFoundryAdapter.userMetricPool.size());
	}

	@Test
	public void poolsTakeSamplesWhileTheyAreDrained() throws Exception {
		new CloudFoundryAdapter();
		// no engaged DEA, so the router samples are dropped without a row
		CloudFoundryAdapter.deaTable = new DeaTable(10);
		AggregationDaemon daemon = new AggregationDaemon(null, null);
		HashMap<String, Object> sample = json("{\"host\":\"10.9.0.3\",\"latency_ms\":5,\"timeout\":false}");
		// One thread adds 200000 samples while this one aggregates in a loop, and a final run
		// after it ends drains what is left; the test fails if a run throws while the pool is
		// being added to, or if any sample remains.
		Thread bus = new Thread(() -> {
			for (int i = 0; i < 200000; i++)
				CloudFoundryAdapter.userMetricPool.add(sample);
		});
		bus.start();
		while (bus.isAlive())
			daemon.aggregateUsages();
		daemon.aggregateUsages();
		assertEquals(0, CloudFoundryAdapter.userMetricPool.size());
	}

	@Test
	public void failedSaveLeavesTheThreadItsDatabase() throws Exception {
		DatabaseAdapter db = db();
		UserMetrics outOfRange = new UserMetrics(Fixture.appId(), 0, 1.0);
		// Long.MAX_VALUE milliseconds lies far beyond the dates the database holds; the test
		// passes only if neither this save nor the following query on the same adapter throws.
		outOfRange.setTimestamp(new Date(Long.MAX_VALUE));
		db.saveUserMetrics(outOfRange);
		db.getRunningAppIds();
	}
}
