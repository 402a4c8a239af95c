package com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter;

import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database.DatabaseAdapter;
import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database.SystemMetrics;
import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database.UserMetrics;
import com.sap.jpaas.jnats.JNatsClient;
import com.sap.jpaas.jnats.MBusCallBack;
import com.sap.jpaas.jnats.MessageContext;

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
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Daemon for aggregating microservice's monitoring metrics and
 * consolidating them into the database.
 * 
 * MESSAGE FORMATS FROM CF MBUS:
 * 
   REQUEST FROM CF ...
   PUBLISH dea.find.droplet
   {"droplet":{droplet_id},"include_stats":true}
   where droplet_id = app_id
   
   dea_id = {all_subscribed} 
   
   RESPONSE ...
   //1 Flatten rows to SystemMetrics
   {
        "droplet":<app_id>,
        "stats":{"usage":
                        {"mem":svc_mem_usage,
                        "cpu":svc_cpu_usage,
                        "disk":svc_disk_usage
                        }},
        "index":<instance_index>,
        ...
   }
 * The table is cumulative over the aggregation period.
 * 
 */
public class AggregationDaemon {
	/**
	 * Rounds by formatting and parsing back, e.g. 1.0 / 3 = 0.333… gives "0.33" and then 0.33.
	 * Locale.ROOT keeps '.' as the decimal separator, so parseDouble can read the text.
	 */
	private final static DecimalFormat DOUBLE_FORMAT = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
	private MessageBusAdapter mBusAdapter;
	private DatabaseAdapter dbAdapter;
	/**
	 * Null until the first usage request. Later requests replay this object, so the reply callback
	 * is registered only once.
	 */
	private JNatsClient.RequestObject req;
	/**
	 * Counts the requests sent since the last aggregation. It carries over between
	 * publishMonitoringUpdate runs and is reset at 6.
	 */
	private int agg_counter;
		
	public AggregationDaemon(MessageBusAdapter mBusAdapter, DatabaseAdapter dbAdapter) {
		this.dbAdapter = dbAdapter;
		this.mBusAdapter = mBusAdapter;
		this.req = null;
		this.agg_counter = 0;
	}
	
	/**
	 * Accumulates the usage values of one application instance
	 * so that they can be averaged.
	 */
	private class SystemMetricsGroup {
		private int count;
		private SystemMetrics systemMetrics;
		public SystemMetricsGroup(SystemMetrics systemMetrics) {
			this.count = 1;
			this.systemMetrics = systemMetrics;
		}
		
		public SystemMetricsGroup update(double cpu, double mem, int disk) {
			this.systemMetrics.setCpu_usage(this.systemMetrics.getCpu_usage()+cpu);
			this.systemMetrics.setMem_usage(this.systemMetrics.getMem_usage()+mem);
			this.systemMetrics.setDisk_usage(this.systemMetrics.getDisk_usage()+disk);
			this.count++;
			return this;
		}
		
		public int getCount() {
			return this.count;
		}
		
		public SystemMetrics getSystemMetrics() {
			return this.systemMetrics;
		}
	}
	
	/**
	 * Count grows only with latency samples; increaseDropped leaves it unchanged. It starts at 1
	 * for a group opened by a latency sample and at 0 for one opened by a timeout.
	 */
	private class UserMetricsGroup {
		private int count;
		private UserMetrics userMetrics;

		public UserMetricsGroup(UserMetrics userMetrics) {
			this.count = userMetrics.getDropped_reqs() == 0 ? 1 : 0;
			this.userMetrics = userMetrics;
		}
		
		public UserMetricsGroup updateLatency(double latency) {
			this.userMetrics.setAvg_latency(this.userMetrics.getAvg_latency()+latency);
			this.count++;
			return this;
		}
		
		public UserMetricsGroup increaseDropped() {
			this.userMetrics.setDropped_reqs(this.userMetrics.getDropped_reqs()+1);
			return this;
		}
		
		public int getCount() {
			return this.count;
		}
		
		public UserMetrics getUserMetrics() {
			return this.userMetrics;
		}
	}
	
	/**
	 * Each step takes and empties its own pool, so a sample is aggregated at most once.
	 */
	public void aggregateUsages() throws JsonGenerationException, JsonMappingException, IOException {
		saveUsages();
		saveLatencies();
	}
	
	private void saveUsages() {
		HashMap<String, SystemMetricsGroup> groups = new HashMap<String, SystemMetricsGroup>();
		List<HashMap<String, Object>> pool = resetPool(CloudFoundryAdapter.systemMetricPool);
		
		for(HashMap<String, Object> o : pool){
			HashMap<String, Object> u = 
				(HashMap<String, Object>)o.get("stats");
			
			// Replies without stats.usage are skipped. droplet and index must decode as Integer;
			// cpu, mem and disk may be any number.
			if(u != null && u.containsKey("usage")) {
				u = (HashMap<String, Object>) u.get("usage");
				int app_id = (Integer)o.get("droplet"), 
						instance_index = (Integer)o.get("index"); 
				double cpu_usage =  ((Number)u.get("cpu")).doubleValue(), mem_usage = ((Number) u.get("mem")).doubleValue();
				int disk_usage = ((Number)u.get("disk")).intValue();
				// The key is app id and index joined by "_", e.g. app 12 with index 3 gives "12_3".
				String hashvalue = ""+app_id+"_"+instance_index;
				
				if(groups.containsKey(hashvalue)) {
					// update returns the same group, so this put stores the object that is already
					// there.
					groups.put(hashvalue, 
						groups.get(hashvalue)
							.update(cpu_usage, mem_usage, disk_usage));
					
				} else {
					groups.put(hashvalue, 
							new SystemMetricsGroup(
								new SystemMetrics(
									app_id, instance_index, 
									cpu_usage, mem_usage, disk_usage
								)));
				}
			}
		}
		
		Collection<SystemMetricsGroup> c = groups.values();
		Iterator<SystemMetricsGroup> itr = c.iterator();
		
		while(itr.hasNext()) {
			SystemMetricsGroup temp = itr.next();
			// averageUsage overwrites the group's sums with averages before saving.
			this.dbAdapter.saveSystemMetrics(averageUsage(temp));
		}
	}
	
	/**
	 * Averages the usage values of the group's SystemMetrics
	 * in place and returns it.
	 * 
	 * @param smp
	 * @return
	 */
	private SystemMetrics averageUsage(SystemMetricsGroup smp) {
		// Count is at least 1, since a group only exists once it holds a sample, so there is no
		// division by zero.
		int count = smp.getCount();
		SystemMetrics sm = smp.getSystemMetrics();
		
		double avg_cpu = 
				Double.parseDouble(
						DOUBLE_FORMAT.format(sm.getCpu_usage() / count)); 
		sm.setCpu_usage(avg_cpu);
		
		double avg_mem = 
				Double.parseDouble(
					DOUBLE_FORMAT.format(sm.getMem_usage() / count));
		sm.setMem_usage(avg_mem);
		
		// Integer division truncates, e.g. a disk sum of 6168 over 3 samples gives 2056, then 2.
		int avg_disk = sm.getDisk_usage() / count / 1024;
		sm.setDisk_usage(avg_disk);
		
		return sm;
	}
	
	/**
	 * This operation is used to bring latency timeseries
	 * to lower resolution.
	 * 
	 * @throws IOException 
	 * @throws JsonMappingException 
	 * @throws JsonGenerationException 
	 */
	private void saveLatencies() throws JsonGenerationException, JsonMappingException, 
				IOException {
		HashMap<String, UserMetricsGroup> latencygroups = new HashMap<String, UserMetricsGroup>();
		List<HashMap<String, Object>> pool = resetPool(CloudFoundryAdapter.userMetricPool);
		// A fresh map holding only the IPs of engaged DEAs. Samples from any other host are
		// dropped.
		HashMap<String, Integer> ipmap = CloudFoundryAdapter.deaTable.getIpAppMapping();
		
		for(HashMap<String, Object> o : pool) {
			// Every sample needs timeout and host, and a mapped host also needs latency_ms. A
			// missing key throws NullPointerException from toString.
			boolean timeout = Boolean.parseBoolean(o.get("timeout").toString());
			String host = o.get("host").toString();
			
			if(ipmap.containsKey(host)) {
				Integer app_id = ipmap.get(host);
				String hashvalue = app_id.toString();
				
				double latency_ms = Double.parseDouble(o.get("latency_ms").toString());
				
				// A timeout adds one dropped request and leaves the latency sum alone. A group
				// opened by a timeout starts with dropped 1, latency 0.0 and count 0.
				if(timeout)
					if(latencygroups.containsKey(hashvalue)) {
						latencygroups.put(hashvalue, latencygroups.get(hashvalue).increaseDropped());
					} else {
						latencygroups.put(hashvalue, new UserMetricsGroup(new UserMetrics(app_id, 1, 0.0)));
					}
				else if(!timeout) {
					if(latencygroups.containsKey(hashvalue)) {
						latencygroups.put(hashvalue, latencygroups.get(hashvalue).updateLatency(latency_ms));
					} else {
						latencygroups.put(hashvalue, new UserMetricsGroup(new UserMetrics(app_id, 0, latency_ms)));
					}
				}
			}
		}
		
		Collection<UserMetricsGroup> c = latencygroups.values();
		Iterator<UserMetricsGroup> itr = c.iterator();
		
		while(itr.hasNext()) {
			UserMetricsGroup temp = itr.next();
			UserMetrics um = temp.getUserMetrics();
			// Saves a new UserMetrics holding sum divided by count, so the group's own object
			// keeps the sum. A group of timeouts alone keeps latency 0.0.
			this.dbAdapter.saveUserMetrics(
					new UserMetrics(um.getApp_id(), 
							um.getDropped_reqs(),  
							um.getAvg_latency()/Math.max(temp.getCount(), 1)));
		}
	}
	
	/**
	 * Copies the entries of the pool into a new list and
	 * clears the pool.
	 * 
	 * @param pool
	 * @return list
	 */
	private List<HashMap<String, Object>> resetPool(List<HashMap<String, Object>> pool) {
		List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

		// The copy keeps the pool's order. Holding the pool's lock, no bus callback adds to it
		// between the copy and the clear.
		synchronized (pool) {
			for (HashMap<String, Object> o : pool) {
				result.add(o);
			}

			pool.clear();
		}
		return result;
	}
	
	/**
	 * Publishes a message to Cloud Foundry's messagebus for all
	 * the running microservices so that the DEAs send
	 * a feedback on their current status to the PaaS.
	 * 
	 * @throws IOException 
	 * @throws JsonMappingException 
	 * @throws JsonGenerationException 
	 */
	public void publishMonitoringUpdate() throws JsonGenerationException, JsonMappingException, IOException {
		int[] appids = this.dbAdapter.getRunningAppIds();
		
		// One request per running app. Aggregation happens inside requestUsage on every sixth
		// request, not at the end of this loop.
		for(int i : appids) {
			this.requestUsage(createUsageRequestMessage(i));
		}
	}
	
	/**
	 * Builds the usage request for the given application.
	 * 
	 * @param app_id
	 * @return
	 */
	private HashMap<String, Object> createUsageRequestMessage(int app_id) {
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("droplet", app_id);
		request.put("include_stats", true);
		return request;
	}
	
	/**
	 * Sends the usage request over the message bus, reusing the
	 * first request object, and aggregates after every sixth request.
	 * 
	 * @param msg
	 * @throws JsonGenerationException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	private void requestUsage(HashMap<String, Object> msg) 
			throws JsonGenerationException,  JsonMappingException, IOException {
		// The first call creates the request with the callback. Replies are added to
		// systemMetricPool on the message bus client's side, not in this loop.
		if(req == null) {
			this.req = this.mBusAdapter.getmBusClient().requestWithReplay(
					"dea.find.droplet", 
					this.mBusAdapter.encodeJson(msg), null, new MBusCallBack() {

						@Override
						public void messageReceived(MessageContext ctx) {
							// A reply that fails to decode is only printed and is not pooled.
							try {
								CloudFoundryAdapter.systemMetricPool
									.add(mBusAdapter.decodeJson(ctx.getMessage()));
							} catch (JsonParseException e) {
								e.printStackTrace();
							} catch (JsonMappingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
	
			});
		} else {
			this.mBusAdapter.getmBusClient().replayRequest(req, this.mBusAdapter.encodeJson(msg));
		}
		
		
		agg_counter++;
		
		// With 4 running apps, the sixth request is the second of the next run, so aggregation
		// lands partway through that run.
		if(agg_counter == 6) {
			agg_counter = 0; 
			aggregateUsages();
		}
	}
}
