/*
 * Runs one director as main would start it, against a NATS server on this machine, the cloud
 * controller database and an HTTP IaaS on a free port, and plays DEAs and routers by publishing on
 * the bus. The dispatcher answers the director's DEA queries with fixed usage and records every
 * scaling event, and short intervals let the monitoring, aggregation and scaling jobs run within
 * the waits. Tests share the director, its DEA table and the event list, so each uses its own DEA
 * ids, IPs and apps.
 */
package com.sap.jpaas.clouddirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.CloudFoundryAdapter;
import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.DeaTable;
import com.sun.net.httpserver.HttpServer;

import io.nats.client.Connection;
import io.nats.client.Dispatcher;
import io.nats.client.Nats;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import iaas.IaasStandIn;

/**
 * One director, started as main starts it, with nats-server, PostgreSQL and the IaaS stand-in;
 * the test plays Cloud Foundry's DEAs and routers on the bus.
 */
public class CloudDirectorJobsTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	// apps: CPU is busy, USER gets router metrics, SLOW and FAST get high and low latency
	private static final int CPU = Fixture.appId(), USER = CPU + 1, SLOW = CPU + 2, FAST = CPU + 3;
	private static HttpServer iaas;
	private static Connection bus;
	private static CloudDirector director;
	/**
	 * Written by the dispatcher thread and read by the test thread, hence the synchronized list;
	 * iterating it still needs the lock, which event takes.
	 */
	private static final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

	@BeforeClass
	public static void start() throws Exception {
		iaas = IaasStandIn.start(0);
		bus = Nats.connect("nats://127.0.0.1:4222");
		Dispatcher d = bus.createDispatcher(m -> {
			String body = new String(m.getData(), StandardCharsets.UTF_8);
			if (m.getSubject().equals("dea.find.droplet")) {
				int app = (Integer) decode(body).get("droplet");
				// Only the CPU app reports 90, above the shipped upper CPU limit of 80; every
				// other app reports 50.0, between the limits.
				String cpu = app == CPU ? "90" : "50.0";
				publish(m.getReplyTo(), "{\"droplet\":" + app + ",\"index\":0,\"stats\":{\"usage\":{\"cpu\":" + cpu
						+ ",\"mem\":1024,\"disk\":2056}}}");
			} else {
				events.add(decode(body));
			}
		});
		d.subscribe("dea.find.droplet");
		d.subscribe("clouddirector.scalingevent");
		// Flushing makes sure the server holds both subscriptions before the director starts, so
		// no query or event goes unseen.
		bus.flush(Duration.ofSeconds(2));
		director = Fixture.start(Fixture.config("jobs", "provider_uri", "http://127.0.0.1:" + iaas.getAddress().getPort(),
				"monitoring_interval_sec", 1, "autoscaling_interval_sec", 3, "autoscaling_delay_sec", 1,
				"smart_kill_min", 60), 4242);
		for (int app : new int[] { CPU, USER, SLOW, FAST })
			Fixture.sql("insert into apps (id, state) values (?, 'STARTED')", app);
	}

	@AfterClass
	public static void stopApps() throws Exception {
		Fixture.sql("delete from apps where id between ? and ?", CPU, FAST);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> decode(String json) {
		try {
			return JSON.readValue(json, Map.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void publish(String subject, String json) {
		bus.publish(subject, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
		// The condition is checked before the deadline, so one that turns true just before it
		// still passes; otherwise the assertion fails with the name of what was awaited.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call();) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static void engage(String dea, String ip, int app) throws Exception {
		// dea.started comes first because it is the only message carrying the IP; dea.engaged
		// names the DEA and its app, and the wait ends once the table maps that IP to the app.
		publish("dea.started", "{\"instance_id\":\"" + dea + "\",\"instance_ip\":\"" + ip + "\"}");
		publish("dea.engaged", "{\"instance_id\":\"" + dea + "\",\"droplets\":[" + app + "]}");
		waitFor(dea + " engaged", 10, () -> Integer.valueOf(app).equals(CloudFoundryAdapter.deaTable.getIpAppMapping().get(ip)));
	}

	private static boolean event(int app, int instances) {
		synchronized (events) {
			for (Map<String, Object> e : events)
				if (e.get("droplet").equals(app) && e.get("number_of_instances").equals(instances))
					return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> instances() throws Exception {
		return JSON.readValue(new URL("http://127.0.0.1:" + iaas.getAddress().getPort() + "/instances").openStream(), List.class);
	}

	private static int usageRows(int app) throws Exception {
		return Fixture.rows("select id from usage where app_id = ?", app).size();
	}

	@Test
	public void deaBookkeeping() throws Exception {
		engage("dea-book", "10.7.0.1", 7);
		// An engaged DEA serves an app, so it is no shutdown candidate.
		assertFalse(director.getPlatformAdapter().getShutDownIds().contains("dea-book"));

		publish("dea.retired", "{\"instance_id\":\"dea-book\"}");
		waitFor("retired DEA as candidate", 10, () -> director.getPlatformAdapter().getShutDownIds().contains("dea-book"));
		// Retiring makes the DEA a candidate and also drops its IP from the app mapping.
		assertFalse(CloudFoundryAdapter.deaTable.getIpAppMapping().containsKey("10.7.0.1"));

		publish("dea.stopped", "{\"instance_id\":\"dea-book\"}");
		waitFor("stopped DEA gone", 10, () -> !director.getPlatformAdapter().getShutDownIds().contains("dea-book"));

		// a DEA that started before the director is left out
		CloudFoundryAdapter.deaTable.setDeaStatus("dea-before", DeaTable.Status.ENGAGED, 7);
		// Put straight into the table with no dea.started message, this DEA goes idle yet never
		// becomes a candidate.
		CloudFoundryAdapter.deaTable.setDeaStatus("dea-before", DeaTable.Status.IDLE);
		assertFalse(director.getPlatformAdapter().getShutDownIds().contains("dea-before"));
	}

	@Test
	public void systemMetricsAreAveragedIntoUsageRows() throws Exception {
		waitFor("usage rows", 30, () -> usageRows(CPU) > 0);
		// The CPU app's query reply had cpu 90, mem 1024 and disk 2056; the row keeps cpu and mem
		// and is expected to give disk as 2.
		assertEquals(List.of(90.0, 0, 1024.0, 2),
				Fixture.rows("select cpu_usage, instance_index, mem_usage, disk_usage from usage where app_id = ?", CPU).get(0));
	}

	@Test
	public void routerMetricsAreAveragedIntoUserMetricsRows() throws Exception {
		engage("dea-user", "10.7.0.2", USER);
		// just after an aggregation, so that all three messages fall into the next one
		int rows = usageRows(CPU);
		// A new usage row of the CPU app marks that an aggregation has just run.
		waitFor("an aggregation", 30, () -> usageRows(CPU) > rows);
		Thread.sleep(200);
		publish("router.metrics", "{\"host\":\"10.7.0.2\",\"latency_ms\":100,\"timeout\":false}");
		publish("router.metrics", "{\"host\":\"10.7.0.2\",\"latency_ms\":300,\"timeout\":false}");
		publish("router.timeout", "{\"host\":\"10.7.0.2\",\"latency_ms\":0,\"timeout\":true}");
		waitFor("user metrics", 30, () -> !Fixture.rows("select id from usermetrics where app_id = ?", USER).isEmpty());
		// Samples 100 and 300 average to 200; the timeout adds no latency and counts one dropped
		// request.
		assertEquals(List.of(List.of(200.0, 1)),
				Fixture.rows("select avg_latency, dropped_reqs from usermetrics where app_id = ?", USER));
	}

	@Test
	public void latencyScalesUpAtTheIaasAndDown() throws Exception {
		engage("dea-slow", "10.7.0.3", SLOW);
		engage("dea-fast", "10.7.0.4", FAST);
		// Samples are published again on every poll, about every 300 ms, so each aggregation and
		// scaling run finds fresh ones: 900 ms lies above and 10 ms below the latency limits.
		waitFor("scaling events", 60, () -> {
			publish("router.metrics", "{\"host\":\"10.7.0.3\",\"latency_ms\":900,\"timeout\":false}");
			publish("router.metrics", "{\"host\":\"10.7.0.4\",\"latency_ms\":10,\"timeout\":false}");
			Thread.sleep(300);
			return event(SLOW, 1) && event(FAST, -1);
		});
		boolean started = false;
		// Scaling up must also have started a machine at the IaaS with the configured image and
		// landscape.
		for (Map<String, Object> i : instances())
			started |= i.get("image").equals("dea-image") && i.get("landscape_id").equals("landscape-1");
		assertTrue(started);
	}

	@Test
	public void cpuCheckVotesOnUsageRows() throws Exception {
		waitFor("usage rows", 30, () -> usageRows(CPU) > 0);
		int before = instances().size();
		// Built by hand on the director's own adapters and options, the engine checks now instead
		// of at the next scheduled run; the usage rows hold cpu 90, which votes up, and one more
		// machine at the IaaS shows the vote reached the cloud.
		new AutoScalingEngine(director.getPlatformAdapter(), director.getIaasAdapter(), director.options)
				.checkSystemMetrics(60000);
		waitFor("cpu scaling event", 10, () -> event(CPU, 1));
		assertEquals(before + 1, instances().size());
	}

	@Test
	public void sweepStopsIdleDeaAtTheIaas() throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + iaas.getAddress().getPort() + "/instances")
				.openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.getOutputStream().write("{\"image\":\"dea-image\",\"landscape_id\":\"landscape-1\"}".getBytes());
		String id = decode(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).get("id").toString();
		// The DEA is announced as started but never engaged, so it stays idle.
		publish("dea.started", "{\"instance_id\":\"" + id + "\",\"instance_ip\":\"10.7.0.9\"}");
		// the sweep runs every two minutes from the start
		waitFor("sweep", 150, () -> {
			for (Map<String, Object> i : instances())
				if (i.get("id").equals(id))
					return false;
			return true;
		});
	}
}
