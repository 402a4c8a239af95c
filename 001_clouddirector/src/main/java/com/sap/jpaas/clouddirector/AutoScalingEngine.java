/*
 * Decides, for each running application, whether to add or remove capacity, and acts on that
 * decision through the platform and cloud adapters. Each check method sets a time window that ends
 * now and reaches back one interval, ages the cooldown map, and then evaluates every application
 * that is not cooling down. checkSystemMetrics sums the per-instance CPU votes, while
 * checkUserMetrics compares mean latency with two limits. A positive outcome calls scale with the
 * up magnitude and starts a cooldown; a negative one calls scale with the down magnitude.
 */
package com.sap.jpaas.clouddirector;

import com.sap.jpaas.clouddirector.cloud.adapter.ICloudAdapter;
import com.sap.jpaas.clouddirector.platform.adapter.PlatformAdapter;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public class AutoScalingEngine {
	
	private double scale_up_limit;
	private double scale_down_limit;
	private int low_cpu_limit;
	private int high_cpu_limit;
	private int scale_down_magnitude;
	private int scale_up_magnitude;
	private int max_num_instances;
	private int sleep_period;
	private double latency_upper_limit;
	private double latency_under_limit;
	
	private PlatformAdapter platformAdapter;
	private ICloudAdapter iCloudAdapter;
	private Calendar cal;
	private HashMap<String, Object> options;
	/**
	 * Cooldown counters keyed by the application id as a string, each holding the milliseconds
	 * left. An application with any entry is skipped by both check methods.
	 */
	private HashMap<String, Integer> sleepers;
	
	private boolean upSwitch;
	private boolean downSwitch;
	
	 
	public AutoScalingEngine(PlatformAdapter platformAdapter, ICloudAdapter iCloudAdapter, HashMap<String, Object> options) {
		this.platformAdapter = platformAdapter;
		this.iCloudAdapter = iCloudAdapter;
		this.options = options;
		
		sleepers = new HashMap<String,Integer>();
		
		// Every key read here must be present, or toString on the missing value throws and the
		// engine is not built. Values may be strings or numbers, since each is parsed from its
		// string form.
		scale_up_limit = Double.parseDouble(options.get("scale_up_limit").toString());
		scale_down_limit = Double.parseDouble(options.get("scale_down_limit").toString());
		low_cpu_limit = Integer.parseInt(options.get("low_cpu_limit").toString());
		high_cpu_limit = Integer.parseInt(options.get("high_cpu_limit").toString());
		scale_down_magnitude = Integer.parseInt(options.get("scale_down_magnitude").toString());
		scale_up_magnitude = Integer.parseInt(options.get("scale_up_magnitude").toString());
		max_num_instances = Integer.parseInt(options.get("max_num_instances").toString());
		// Kept in milliseconds, the unit of the intervals that count it down.
		sleep_period = Integer.parseInt(options.get("sleep_period_min").toString()) * 60000;
		latency_upper_limit = Double.parseDouble(options.get("latency_upper_limit").toString());
		latency_under_limit = Double.parseDouble(options.get("latency_under_limit").toString());
		upSwitch = Boolean.parseBoolean(options.get("scale_up_switch").toString());
		downSwitch = Boolean.parseBoolean(options.get("scale_down_switch").toString());
	}
	
	public void checkSystemMetrics(int interval) throws JsonGenerationException, JsonMappingException, IOException {

		int[] instlist;
		// cal is a shared field that each check overwrites, so the window start is always now
		// minus the interval passed in, for example 30000 ms back for a 30-second tick.
		cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, -interval);
		// Counters are aged before the loop, so a cooldown set during this tick is first
		// decremented at the next one.
		updateSleepers(interval);
		int[] app_ids = platformAdapter.getRunningAppIds();
		for(int i : app_ids) {
			if(!isSleeping(i)) {
				
				System.out.println("Instance Votes: ");
				instlist = platformAdapter.getInstanceIds(i,cal.getTime());
				// Each instance adds -1, 0 or +1, so the application scales up when more instances
				// vote up than down; votes 1, 1, -1 sum to 1.
				int appdecision = 0;
				for(Integer inst : instlist) {
					int vote = getInstanceDecision(i,inst,cal.getTime());
					appdecision = appdecision+vote;
					System.out.print(vote + " ");
				}
				
				System.out.println("Application ID: " + i + " Application Decision:" + appdecision);
				
				if (appdecision > 0) { //autoscaling
					scale(i,scale_up_magnitude);
					// Only a scale-up starts a cooldown of sleep_period_min minutes, so a scale-down
					// can repeat on the next tick.
					sleepers.put(""+i, sleep_period);
			    }
				if (appdecision < 0) { 
					// scale only acts on a negative count, so scale_down_magnitude must be
					// configured below zero for this call to publish anything.
					scale(i,scale_down_magnitude);
				}
			}
		}
	}
	
	public void checkUserMetrics(int interval) throws JsonGenerationException, JsonMappingException, IOException {
		cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, -interval);
		updateSleepers(interval);
		int[] app_ids = platformAdapter.getRunningAppIds();
		for(int i : app_ids) {
			if(!isSleeping(i)) {
				double avgLatency = getAverageLatency(i,cal.getTime());
				
				// Both limits are strict, so a mean exactly at either limit leaves the application
				// unchanged. A NaN mean from an empty latency array matches neither branch.
				if (avgLatency > latency_upper_limit) { //autoscaling
					scale(i,scale_up_magnitude);
					sleepers.put(""+i, sleep_period);
			    }else if (avgLatency < latency_under_limit) { 
					scale(i,scale_down_magnitude);
				}
			}
		}
	}
	
	private double getAverageLatency(int app_id, Date time){
		double[] latencyArray = platformAdapter.getAverageLatencies(app_id,time);
		double avgLatency = 0;
		for(double latency : latencyArray){
			avgLatency += latency;
		}
		// The plain arithmetic mean of the averages returned for the window; an empty array gives
		// 0/0, which is NaN.
		return avgLatency/latencyArray.length;
	}

	private int getInstanceDecision(int app_id, int index, Date time) {
		double[] usages = platformAdapter.getCpuMetrics(app_id,index,time);
		int vote;
		double rawdecision = 0;
		
		System.out.println("Internal Votes: " + rawdecision);
		for(double u : usages) {
			vote = getVote(u,high_cpu_limit,low_cpu_limit);	
			rawdecision = rawdecision+vote;
			System.out.print(vote + " ");
		}

		
		// The mean vote: votes 1, 1, 0 give 2/3, above a scale_up_limit of 0.4. An empty usage
		// array gives NaN, which votes 0.
		rawdecision = rawdecision / usages.length;
		System.out.println("Instance Decision: " + rawdecision);
		// Comparisons are strict: with limits 0.4 and -0.4, a mean of exactly 0.4 votes 0.
		if (rawdecision > scale_up_limit){ 
			return 1;
		} else if(rawdecision < scale_down_limit){
			return -1;
		} else{
			return 0;
		} 
	}
	
	/**
	 * The sign of instances picks the direction, and zero does nothing. A scale-up publishes the
	 * event and then starts exactly one new instance from dea_image in landscape_id, whatever the
	 * magnitude. A scale-down only publishes the event. Each direction is gated by its switch,
	 * parsed in the constructor.
	 */
	private void scale(int app_id, int instances) throws JsonGenerationException, JsonMappingException, IOException{
		
		if (instances > 0) { // scaling up
			//TODO: Implement max_instance limit
			if (options.get("scale_up_switch")!=null && upSwitch){ 
				platformAdapter.publishScalingEventMessage(app_id, instances);
				iCloudAdapter.startNewInstance(options.get("dea_image").toString(), options.get("landscape_id").toString());
				System.out.println("SCALE UP EVENT!");
			}
		}else if(instances < 0){ // scaling down
			if (options.get("scale_down_switch")!=null && downSwitch){ // check if the system is available to scale down
				platformAdapter.publishScalingEventMessage(app_id, instances);
				System.out.println("SCALE DOWN EVENT!");
			}
		}
	}
	
	private boolean isSleeping(int app_id){
		return sleepers.containsKey(""+app_id);
	}
	
	/**
	 * Votes +1 above high_limit, -1 below low_limit, and 0 inside the closed range between them.
	 * With limits 80 and 20, a usage of 80 votes 0 and 80.5 votes 1.
	 */
	public static int getVote(double cpu_usage, int high_limit, int low_limit){
		if (cpu_usage > high_limit) {
			return 1;
		} else if (cpu_usage < low_limit) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * An entry is removed only when it is already at zero or below at the start of a tick. With
	 * sleep_period 60000 and interval 30000, the counter goes 60000, 30000, 0 and is removed on
	 * the third tick, which evaluates the application again.
	 */
	private void updateSleepers(int interval) {
		Iterator<Map.Entry<String, Integer>> it = sleepers.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, Integer> entry = it.next();
			Integer n = entry.getValue();
			if(n<=0){
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the entry set.
				it.remove();
			}else{
				// Counts down by the interval in milliseconds, so checks less than a minute apart
				// count too.
				entry.setValue(n-interval);
			}
		}
	}

	
}
