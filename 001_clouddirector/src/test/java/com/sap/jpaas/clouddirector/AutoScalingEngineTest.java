/*
 * Tests the scaling rules of AutoScalingEngine against the shipped configuration, using an
 * in-memory platform whose CPU and latency readings each test sets and a cloud that counts start
 * requests. Each engine is built fresh from a copy of the shipped options plus the test's changes,
 * while the platform and its event list stay the same across all engines of one test, so events
 * accumulate from engine to engine.
 */
package com.sap.jpaas.clouddirector;

import static org.junit.Assert.assertEquals;

import com.sap.jpaas.clouddirector.cloud.adapter.ICloudAdapter;
import com.sap.jpaas.clouddirector.platform.adapter.PlatformAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * The rules of the scaling engine, on the shipped limits (cpu 20/80, instance decision limits
 * 0.4/-0.6, latency 50/500) with a platform whose metrics the test sets.
 */
public class AutoScalingEngineTest {

	/** Platform with set metrics for app 1, instance 0; it records the scaling events. */
	static class Platform implements PlatformAdapter {
		double[] cpus = {};
		double[] latencies = {};
		final List<Integer> events = new ArrayList<Integer>();

		public void setOptions(HashMap<String, Object> options) {
		}

		public void startMonitoringAgent() {
		}

		public List<String> getShutDownIds() {
			return null;
		}

		public void publishScalingEventMessage(int app_id, int n_instances) {
			events.add(n_instances);
		}

		public int[] getRunningAppIds() {
			return new int[] { 1 };
		}

		public int[] getInstanceIds(int app_id, Date time) {
			return new int[] { 0 };
		}

		public double[] getCpuMetrics(int app_id, int ins_id, Date time) {
			return cpus;
		}

		public double[] getAverageLatencies(int app_id, Date time) {
			return latencies;
		}
	}

	/** Cloud that counts the instances it is asked to start. */
	static class Cloud implements ICloudAdapter {
		int started;

		public void setOptions(HashMap<String, Object> options) {
		}

		public void startNewInstance(String image, String landscape_id) {
			started++;
		}

		public void stopInstance(String instance_id) {
		}
	}

	private final Platform platform = new Platform();
	private final Cloud cloud = new Cloud();

	private AutoScalingEngine engine(Object... changes) {
		HashMap<String, Object> options = new HashMap<String, Object>(Fixture.SHIPPED);
		// Changes come in key, value pairs; an odd count of arguments fails on the missing value.
		for (int i = 0; i < changes.length; i += 2)
			options.put(changes[i].toString(), changes[i + 1]);
		return new AutoScalingEngine(platform, cloud, options);
	}

	@Test
	public void voteIsStrictAtTheLimits() {
		// Only a value above the upper limit gives 1 and only one below the lower limit gives -1,
		// so 80 and 20 themselves give 0.
		assertEquals(1, AutoScalingEngine.getVote(80.5, 80, 20));
		assertEquals(0, AutoScalingEngine.getVote(80, 80, 20));
		assertEquals(0, AutoScalingEngine.getVote(20, 80, 20));
		assertEquals(-1, AutoScalingEngine.getVote(19.5, 80, 20));
	}

	@Test
	public void cpuVotesScaleAnInstanceByTheirMean() throws Exception {
		// mean vote 0: between the limits
		platform.cpus = new double[] { 90, 50, 10 };
		engine().checkSystemMetrics(60000);
		assertEquals(List.of(), platform.events);

		// mean vote -2/3, under -0.6
		platform.cpus = new double[] { 10, 5, 50 };
		// Votes -1, -1 and 0 average to -2/3, below -0.6.
		engine().checkSystemMetrics(60000);
		assertEquals(List.of(-1), platform.events);
		// A scale-down only publishes -1; the cloud is asked to start no machine.
		assertEquals(0, cloud.started);

		// mean vote 2/3, over 0.4
		platform.cpus = new double[] { 90, 95, 50 };
		engine().checkSystemMetrics(60000);
		assertEquals(List.of(-1, 1), platform.events);
		// Scaling up both publishes 1 and starts one machine at the cloud.
		assertEquals(1, cloud.started);
	}

	@Test
	public void switchedOffScalingDoesNothing() throws Exception {
		AutoScalingEngine engine = engine("scale_up_switch", false, "scale_down_switch", false);
		platform.latencies = new double[] { 900 };
		// Latency 900 is above the upper limit 500 and 10 is below the lower limit 50, so with
		// both switches off neither direction fires.
		engine.checkUserMetrics(60000);
		platform.latencies = new double[] { 10 };
		engine.checkUserMetrics(60000);
		assertEquals(List.of(), platform.events);
		assertEquals(0, cloud.started);
	}

	@Test
	public void latencyBetweenTheLimitsOrMissingDoesNothing() throws Exception {
		AutoScalingEngine engine = engine();
		platform.latencies = new double[] { 100, 400 };
		engine.checkUserMetrics(60000);
		platform.latencies = new double[] {};
		// An empty latency array, an app with no readings, must not count as a low latency and
		// scale down.
		engine.checkUserMetrics(60000);
		assertEquals(List.of(), platform.events);
	}

	@Test
	public void scaledUpAppSleepsForSleepPeriodMinutes() throws Exception {
		AutoScalingEngine engine = engine("sleep_period_min", 2);
		platform.latencies = new double[] { 900 };
		for (int check = 1; check <= 4; check++)
			engine.checkUserMetrics(60000);
		// up at the first check; the sleeper counts 2, 1, 0, then leaves before the fourth
		assertEquals(List.of(1, 1), platform.events);

		// checks half a minute apart count down by half a minute
		AutoScalingEngine fast = engine("sleep_period_min", 1);
		for (int check = 1; check <= 4; check++)
			fast.checkUserMetrics(30000);
		// Same event list as above, so the fast engine adds two events: up at its first check, 30
		// s off the one-minute sleep at the second and third, and up again at the fourth, the
		// pattern a two-minute sleep shows at one-minute checks.
		assertEquals(List.of(1, 1, 1, 1), platform.events);
	}
}
