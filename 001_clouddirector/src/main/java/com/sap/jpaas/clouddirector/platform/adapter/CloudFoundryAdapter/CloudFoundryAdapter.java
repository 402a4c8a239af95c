package com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter;

import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database.DatabaseAdapter;
import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database.SystemMetrics;
import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database.UserMetrics;
import com.sap.jpaas.clouddirector.platform.adapter.PlatformAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * This class makes use of Cloud Foundry functionalities like
 * database to gather monitoring statistics.
 * 
 * Also other Cloud Director components need to access
 * core resources like VM and App IDs List from the Platform
 * as well as contact the routing service in all instances 
 * to share scaling events across them.
 *
 */
public class CloudFoundryAdapter implements PlatformAdapter {
	private int monitoring_interval;
	private DatabaseAdapter databaseAdapter;
	private MessageBusAdapter mBusAdapter;
	private AggregationDaemon aggregationDaemon;
	private Timer mon_t = new Timer();	
	/**
	 * Static and shared by every adapter. Each constructor call replaces both pools, and each
	 * setOptions replaces deaTable. The bus callbacks add to the pools while the aggregation
	 * drains them, so both are synchronized lists.
	 */
	public static List<HashMap<String, Object>> systemMetricPool, userMetricPool;
	public static DeaTable deaTable;
	
	protected HashMap<String, Object> options;
	
	/**
	 * Constructor for Cloud Foundry Adapter.
	 */
	public CloudFoundryAdapter() {
		systemMetricPool = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
		userMetricPool = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
	}
	
	@Override
	public void setOptions(HashMap<String, Object> options) {
		this.options = options;
		// Requires the keys smart_kill_min, local_db, db_user, db_password, mbus and
		// monitoring_interval_sec. A missing key throws NullPointerException. Numbers are parsed
		// from their text, so an Integer or a numeric String both work.
		deaTable = new DeaTable(Integer.parseInt(options.get("smart_kill_min").toString()));
		this.databaseAdapter = new DatabaseAdapter(
				options.get("local_db").toString(), 
				options.get("db_user").toString(), 
				options.get("db_password").toString());
		this.mBusAdapter = new MessageBusAdapter(options.get("mbus").toString());
		this.aggregationDaemon = new AggregationDaemon(this.mBusAdapter, this.databaseAdapter);
		this.monitoring_interval = Integer.parseInt(options.get("monitoring_interval_sec").toString());
	}

	/**
	 * Periodically requests usage updates through the
	 * aggregation daemon.
	 */
	@Override
	public void startMonitoringAgent() {
		try {
			// The first run starts at once, then runs every interval. Each run catches its own
			// exceptions because an exception thrown out of a TimerTask cancels the whole Timer.
			mon_t.scheduleAtFixedRate(new TimerTask() {
				
				@Override
				public void run() {
					try {
						aggregationDaemon.publishMonitoringUpdate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 0, this.monitoring_interval * 1000L);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns list of DEA instance IDs of the platform
	 * that can be shut down.
	 */
	@Override
	public List<String> getShutDownIds() {
		return deaTable.getShutDownIds();
	}

	/**
	 * Sends scaling event regarding number of instances,
	 * which one is needed for the application ID given
	 * as the parameter. This message needs to be sent to
	 * all routing agents.
	 * 
	 * @param app_id
	 * @param numofinstances
	 */
	@Override
	public void publishScalingEventMessage(int app_id, int numofinstances) {
		String msg = null;
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("droplet", app_id);
		request.put("number_of_instances", numofinstances);
		
		try {
			msg = this.mBusAdapter.encodeJson(request);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.mBusAdapter.getmBusClient().publish("clouddirector.scalingevent", msg);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sap.jpaas.clouddirector.platform.adapter.PlatformAdapter#getRunningAppIds()
	 */
	@Override
	public int[] getRunningAppIds() {
		return this.databaseAdapter.getRunningAppIds();
	}

	/**
	 * Get all running VMs corresponding to a certain application.
	 * 
	 * @param app_id
	 * @param time
	 * @return
	 */
	@Override
	public int[] getInstanceIds(int app_id, Date time) {
		return this.databaseAdapter.getInstanceIds(app_id, time);
	}

	/**
	 * Get CPU usages of a certain VM given the
	 * application ID and time stamp.
	 * 
	 * @param app_id
	 * @param ins_id
	 * @param time
	 * @return
	 */
	@Override
	public double[] getCpuMetrics(int app_id, int ins_id, Date time) {
		List<SystemMetrics> usage = this.databaseAdapter.getSystemMetrics(app_id, ins_id, time);
		// Values keep the order returned by the database adapter. An empty list gives an empty
		// array.
		double[] cpus = new double[usage.size()];
		
		for(int i = 0; i <usage.size(); i++) {
			cpus[i] = usage.get(i).getCpu_usage();	
		}
		
		return cpus;
	}

	@Override
	public double[] getAverageLatencies(int app_id, Date time) {
		List<UserMetrics> latencies = this.databaseAdapter.getUserMetrics(app_id, time);
		double[] result =  new double[latencies.size()];
		
		for(int i = 0; i < latencies.size(); i++) {
			result[i] = latencies.get(i).getAvg_latency();
		}
		
		return result;
	}
	
}
