/*
 * Drains the two shared metric pools filled by bus callbacks and writes per-group averages through
 * DatabaseAdapter. aggregateUsages runs saveUsages and then saveLatencies; each first copies and
 * empties its pool under the pool's lock, so samples that arrive later wait for the next run. DEA
 * stat replies are grouped by app id and instance index, and router samples are mapped from host
 * to app id through deaTable. The group classes keep running sums inside the metric objects, which
 * are replaced by averages only at save time.
 */
package com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.daemons;

import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.CloudFoundryAdapter;
import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database.DatabaseAdapter;
import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database.SystemMetrics;
import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database.UserMetrics;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public class AggregationDaemon {

	// Locale.ROOT keeps '.' as the decimal separator, so parseDouble can read the text.
	private static final DecimalFormat DOUBLE_FORMAT = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

	/**
	 * avg_latency holds a running sum until saveLatencies divides it by count. count starts at 1
	 * for a first latency sample and at 0 for a first timeout, and dropped requests do not raise it.
	 */
	private class UserMetricsGroup {

		/**
		 * Number of latency samples summed into avg_latency; it is the divisor used in
		 * saveLatencies.
		 */
		private int count;
		private UserMetrics userMetrics;

		public UserMetricsGroup(UserMetrics u) {
			this.userMetrics = u;
			// A first sample with zero dropped requests is a latency sample and counts once; a
			// first timeout arrives with one dropped request and adds no latency.
			this.count = u.getDropped_reqs() == 0 ? 1 : 0;
		}

		public UserMetricsGroup updateLatency(double latency) {
			userMetrics.setAvg_latency(userMetrics.getAvg_latency() + latency);
			count++;
			return this;
		}

		public UserMetricsGroup increaseDropped() {
			userMetrics.setDropped_reqs(userMetrics.getDropped_reqs() + 1);
			return this;
		}

		public int getCount() {
			return count;
		}

		public UserMetrics getUserMetrics() {
			return userMetrics;
		}
	}

	private class SystemMetricsGroup {

		/**
		 * Starts at 1 because the SystemMetrics passed to the constructor already holds the first
		 * sample.
		 */
		private int count = 1;
		private SystemMetrics systemMetrics;

		public SystemMetricsGroup(SystemMetrics m) {
			this.systemMetrics = m;
		}

		/**
		 * Returns this so callers can re-put the same mutated group.
		 */
		public SystemMetricsGroup update(double cpu, double mem, int disk) {
			systemMetrics.setCpu_usage(systemMetrics.getCpu_usage() + cpu);
			systemMetrics.setMem_usage(systemMetrics.getMem_usage() + mem);
			systemMetrics.setDisk_usage(systemMetrics.getDisk_usage() + disk);
			count++;
			return this;
		}

		public int getCount() {
			return count;
		}

		public SystemMetrics getSystemMetrics() {
			return systemMetrics;
		}
	}

	private DatabaseAdapter dbAdapter;

	public AggregationDaemon(DatabaseAdapter db) {
		this.dbAdapter = db;
	}

	/**
	 * Usages are saved before latencies; an exception in saveLatencies leaves the already saved
	 * usages in place.
	 */
	public void aggregateUsages() throws JsonGenerationException,
			JsonMappingException, IOException {

		saveUsages();

		saveLatencies();

	}

	private void saveUsages() {
		HashMap<String, SystemMetricsGroup> groups = new HashMap<String, SystemMetricsGroup>();

		// work on a snapshot of the pool and empty it
		List<HashMap<String, Object>> pool = resetPool(CloudFoundryAdapter.systemMetricPool);

		for (HashMap<String, Object> o : pool) {

			@SuppressWarnings("unchecked")
			HashMap<String, Object> u = (HashMap<String, Object>) o.get("stats");
			if (u == null || !u.containsKey("usage"))
				continue;
			@SuppressWarnings("unchecked")
			HashMap<String, Object> usage = (HashMap<String, Object>) u.get("usage");
			// A missing droplet or index key makes the Integer unboxing throw a
			// NullPointerException.
			int app_id = (Integer) o.get("droplet");
			int instance_index = (Integer) o.get("index");
			// cpu, mem and disk may be any number, integral or not.
			double cpu_usage = ((Number) usage.get("cpu")).doubleValue();
			double mem_usage = ((Number) usage.get("mem")).doubleValue();
			int disk_usage = ((Number) usage.get("disk")).intValue();
			// App 5, instance 0 gives key "5_0", so each instance of an app is averaged
			// separately.
			String hashvalue = "" + app_id + "_" + instance_index;

			if (groups.containsKey(hashvalue)) {
				groups.put(hashvalue, groups.get(hashvalue).update(cpu_usage, mem_usage,
						disk_usage));
			} else {
				groups.put(hashvalue, new SystemMetricsGroup(new SystemMetrics(app_id,
						instance_index, cpu_usage, mem_usage, disk_usage)));
			}

		}

		Collection<SystemMetricsGroup> c = groups.values();

		// obtain an Iterator for Collection
		Iterator<SystemMetricsGroup> itr = c.iterator();

		// iterate through HashMap values iterator
		while (itr.hasNext()) {
			SystemMetricsGroup temp = itr.next();
			dbAdapter.saveSystemMetrics(averageUsage(temp));
		}

	}

	private SystemMetrics averageUsage(SystemMetricsGroup smp) {
		int count = smp.getCount();
		SystemMetrics sm = smp.getSystemMetrics();
		// Example: cpu samples 1.0, 2.5 and 3.0 sum to 6.5; 6.5 / 3 = 2.1666…, formatted "2.17"
		// and parsed back to 2.17.
		double avg_cpu = Double.parseDouble(DOUBLE_FORMAT.format(sm.getCpu_usage() / count));
		sm.setCpu_usage(avg_cpu);

		double avg_mem = Double.parseDouble(DOUBLE_FORMAT.format(sm.getMem_usage() / count));
		sm.setMem_usage(avg_mem);

		// Two integer divisions truncate: a disk sum of 3072000 over 2 samples gives 1536000, then
		// 1536000 / 1024 = 1500.
		int avg_disk = sm.getDisk_usage() / count / 1024;
		sm.setDisk_usage(avg_disk);
		return sm;
	}

	private void saveLatencies() throws JsonGenerationException,
			JsonMappingException, IOException {

		HashMap<String, UserMetricsGroup> latencygroups = new HashMap<String, UserMetricsGroup>();

		// work on a snapshot of the pool and empty it
		List<HashMap<String, Object>> pool = resetPool(CloudFoundryAdapter.userMetricPool);

		// Samples whose host is not a key in this mapping are skipped and, with the pool cleared,
		// discarded.
		HashMap<String, Integer> ipmap = CloudFoundryAdapter.deaTable.getIpAppMapping();

		for (HashMap<String, Object> o : pool) {
			// parseBoolean is true only for "true", ignoring case; a missing timeout key makes
			// toString throw.
			boolean timeout = Boolean.parseBoolean(o.get("timeout").toString());
			String host = o.get("host").toString();

			if (!ipmap.containsKey(host))
				continue;

			Integer app_id = ipmap.get(host);
			String hashvalue = app_id.toString();
			// Parsed for timeouts too, so a timeout sample without latency_ms still throws here.
			double latency_ms = Double.parseDouble(o.get("latency_ms").toString());

			if (timeout) {
				if (latencygroups.containsKey(hashvalue)) {
					latencygroups.put(hashvalue, latencygroups.get(hashvalue)
							.increaseDropped());
				} else {
					// A first timeout starts the group with one dropped request and a zero latency
					// sum; the group's count stays 0.
					latencygroups.put(hashvalue, new UserMetricsGroup(new UserMetrics(
							app_id, 1, 0.0)));
				}
			} else if (!timeout) {
				if (latencygroups.containsKey(hashvalue)) {
					latencygroups.put(hashvalue, latencygroups.get(hashvalue)
							.updateLatency(latency_ms));
				} else {
					// A first latency sample starts the group with zero drops, and the constructor
					// sets its count to 1.
					latencygroups.put(hashvalue, new UserMetricsGroup(new UserMetrics(
							app_id, 0, latency_ms)));
				}
			}

		}

		Collection<UserMetricsGroup> c = latencygroups.values();

		// obtain an Iterator for Collection
		Iterator<UserMetricsGroup> itr = c.iterator();

		// iterate through HashMap values iterator
		while (itr.hasNext()) {
			UserMetricsGroup temp = itr.next();
			UserMetrics um = temp.getUserMetrics();
			// Example: latencies of 100 and 300 ms for one app give 400 / 2 = 200 as the stored
			// average; timeouts alone keep 0.0.
			dbAdapter.saveUserMetrics(new UserMetrics(um.getApp_id(), um
					.getDropped_reqs(), um.getAvg_latency() / Math.max(temp.getCount(), 1)));

		}
	}

	/**
	 * Returns the pool's entries in their order; an empty pool gives an empty list, and the caller
	 * then saves nothing.
	 */
	private List<HashMap<String, Object>> resetPool(
			List<HashMap<String, Object>> pool) {
		List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		// Holding the pool's lock, no bus callback adds to it between the copy and the clear.
		synchronized (pool) {
			for (HashMap<String, Object> o : pool) {
				result.add(o);
			}
			pool.clear();
		}
		return result;
	}

}
