/*
 * Decides for each running app whether to add or remove instances, using one of three metrics
 * fetched through PlatformAdapter: CPU votes, average latency or dropped requests, over the window
 * that checkAutoScale sets. Each check passes a signed magnitude to scale. On a scale-up, scale
 * starts cloud machines through ICloudAdapter when too few are idle, then uses two Timer tasks to
 * wait first for idle machines and then for the deployment to reach its target count. While that
 * runs, the app id stays in sleepers and checkAutoScale skips that app. The shared InstanceHandler
 * is what the timers poll, and it supplies the data for idle-machine close checks after scaling.
 */
package com.sap.jpaas.clouddirector.autoscaler;

import com.sap.jpaas.clouddirector.cloud.adapter.ICloudAdapter;
import com.sap.jpaas.clouddirector.platform.adapter.PlatformAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public class AutoScaler {

	/**
	 * Thresholds on an instance's mean CPU vote, which lies between -1 and 1: the mean must exceed
	 * 0.4 to count as up and fall below -0.6 to count as down.
	 */
	private final double SCALE_UP_LIMIT = 0.4;
	private final double SCALE_DOWN_LIMIT = -0.6;
	
	private int low_cpu_limit;
	private int high_cpu_limit;
	private int scale_down_magnitude;
	private int scale_up_magnitude;
	private double latency_upper_limit;
	private double latency_under_limit;
	private int dropped_req_limit;
	private String dea_image;
	private String landscape_id;
	private PlatformAdapter platformAdapter;
	private ICloudAdapter iCloudAdapter;
	private HashMap<String,Object> options;
	private InstanceHandler instanceHandler;
	private List<String> sleepers;
	private boolean upSwitch;
	private boolean downSwitch;
	private boolean deaSwitch;

	
	/**
	 * Every listed key must be present in options, because toString on a missing one throws
	 * NullPointerException, and numeric values must parse or the constructor throws
	 * NumberFormatException.
	 */
	public AutoScaler(PlatformAdapter platformAdapter, ICloudAdapter iCloudAdapter, HashMap<String,Object> options){
		this.platformAdapter = platformAdapter;
		this.iCloudAdapter = iCloudAdapter;
		this.options = options;
		// The Timer threads of scale remove entries while checkAutoScale reads and adds them.
		sleepers = Collections.synchronizedList(new ArrayList<String>());
		instanceHandler = new InstanceHandler();
		low_cpu_limit = Integer.parseInt(options.get("low_cpu_limit").toString());
		high_cpu_limit = Integer.parseInt(options.get("high_cpu_limit").toString());
		scale_down_magnitude = Integer.parseInt(options.get("scale_down_magnitude").toString()); 
		scale_up_magnitude = Integer.parseInt(options.get("scale_up_magnitude").toString()); 
		latency_upper_limit = Double.parseDouble(options.get("latency_upper_limit").toString());
		latency_under_limit = Double.parseDouble(options.get("latency_under_limit").toString());
		dropped_req_limit = Integer.parseInt(options.get("dropped_req_limit").toString()); 
		dea_image = options.get("dea_image").toString();
		landscape_id = options.get("landscape_id").toString();
		upSwitch = Boolean.parseBoolean(options.get("scale_up_switch").toString());
		downSwitch = Boolean.parseBoolean(options.get("scale_down_switch").toString());	
		deaSwitch = Boolean.parseBoolean(options.get("dea_collection").toString());	

	}

	private double getAverageLatency(int app_id, Date time){
		double[] latencyArray = platformAdapter.getAverageLatencies(app_id, time);
		double avgLatency = 0.0; 
		for(double latency: latencyArray){
			avgLatency+=latency;
		}
		// An empty array gives 0.0/0, which is NaN; NaN fails both comparisons in checkLatency, so
		// no scaling follows.
		avgLatency/=latencyArray.length;
		return avgLatency;
	}



	/**
	 * Maps each CPU sample to a vote of 1, 0 or -1 and averages the votes; with limits 70 and 20,
	 * samples 80, 80, 50 vote 1, 1, 0, the mean 0.67 exceeds 0.4, and 1 is returned.
	 */
	private int getInstanceDecision(int app_id, int index, Date time){
		int vote;
		double[] usages = platformAdapter.getCpuMetrics(app_id, index, time);	
		double rawdecision = 0;
		System.out.println("Internal Votes: "+rawdecision);
		for(double u:usages){
			vote = getVote(u,high_cpu_limit,low_cpu_limit);
			rawdecision+=vote;
			System.out.print(vote+" ");

		}
		// An empty sample array gives NaN here, which passes neither limit, so 0 is returned.
		rawdecision/=usages.length;
		System.out.println("Instance Decision: "+rawdecision);
		if(rawdecision > SCALE_UP_LIMIT)
			return 1;
		else if(rawdecision < SCALE_DOWN_LIMIT)
			return -1;
		else
			return 0;
	}

	/**
	 * Both limits are exclusive, so a usage equal to either limit votes 0.
	 */
	public static int getVote(double cpu_usage, int high_limit, int low_limit){
		if(cpu_usage > high_limit)
			return 1;
		else if(cpu_usage< low_limit)
			return -1;
		else 
			return 0;
	}

	/**
	 * scale picks its direction from the sign of the magnitude, so scale_down_magnitude only
	 * removes instances when it is configured as a negative number.
	 */
	private void checkLatency(int app_id, Calendar cal) throws JsonGenerationException, JsonMappingException, IOException{	
		double avgLatency = getAverageLatency(app_id, cal.getTime());
		if(avgLatency > latency_upper_limit)
			scale(app_id, scale_up_magnitude);
		else if(avgLatency < latency_under_limit)
			scale(app_id, scale_down_magnitude);
	}

	private void checkCpu(int app_id, Calendar cal) throws JsonGenerationException, JsonMappingException, IOException{
		int appdecision = 0;
		int vote;
		System.out.println("Instance Votes: ");
		int[] instlist = platformAdapter.getInstanceIds(app_id, cal.getTime());		
		// Each instance adds 1, 0 or -1, so the app decision is a net count; three instances
		// voting 1, 0, -1 sum to 0 and nothing is scaled.
		for(Integer inst:instlist){
			vote = getInstanceDecision(app_id, inst, cal.getTime());
			appdecision+=vote;
			System.out.print(vote+" ");
		}
		System.out.println("Application ID: "+app_id+" Application Decision:"+appdecision);
		if(appdecision > 0)
			scale(app_id, scale_up_magnitude);		
		if(appdecision < 0)
			scale(app_id, scale_down_magnitude);
	}

	/**
	 * Dropped requests can only trigger a scale-up; this check has no scale-down path.
	 */
	private void checkDropped(int app_id, Calendar cal) throws JsonGenerationException, JsonMappingException, IOException{
		int dropped_reqs = platformAdapter.getDroppedRequests(app_id, cal.getTime());
		if(dropped_reqs > dropped_req_limit)
			scale(app_id, scale_up_magnitude);
	}



	/**
	 * A positive count scales up, a negative one scales down, and zero only runs the idle-machine
	 * close check at the end.
	 */
	private void scale(int app_id, int instances) throws JsonGenerationException, JsonMappingException, IOException{
		if(instances > 0){
			

			System.out.println("SCALE UP EVENT!");
			if(options.get("scale_up_switch") != null && upSwitch){
				// Made only for a scale-up that goes ahead; each cancels itself once its poll is done.
				final Timer tempTimer = new Timer();
				final Timer tempTimer2 = new Timer();
				sleepers.add(Integer.toString(app_id));
				final int available = instanceHandler.getIdles().size();
				final int current = instanceHandler.getNumofMachinesforApp(app_id);
				// Only the shortfall beyond the idle machines is started: asking for 3 with 1 idle
				// orders 2, and asking for 2 with 4 idle orders 0.
				int order = instances - available;
				if(order<0)
					order = 0;
				final int id = app_id;
				final int inst = instances;
				// Target machine count the second timer waits for; 2 current plus 3 requested
				// gives 5.
				final int wanted = current+instances;
				System.out.println("APP IS RUNNING ON: "+ current+" MACHINES. "+instances+"MORE WILL GET STARTED.");
				System.out.println(available+" MACHINES ARE IDLE. "+order+" MORE WILL GET STARTED BY TITANIUM.");

				for(int i = 0; i < order; i++)
					iCloudAdapter.startNewInstance(dea_image,landscape_id);

				// Poll until enough idle machines exist, then deploy and poll until the app runs on them
				tempTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// These tasks run on Timer threads, not the caller's. They proceed once
						// at least inst machines are idle.
						if(instanceHandler.getIdles().size() >= inst){
							System.out.println("MACHINE PROVISIONING COMPLETED. "+wanted+" IDLE MACHINES WAITING FOR THE APP");
							// The deployment request is sent only once, from the timer thread,
							// because this polling timer cancels itself right after.
							platformAdapter.changeAppInstances(id, inst);
							System.out.println("CLOUD FOUNDRY DEPLOYMENT INITIATED.");
							tempTimer2.scheduleAtFixedRate(new TimerTask() {
	
								@Override
								public void run() {
									// The app leaves sleepers only when its machine count equals
									// wanted exactly, and only then does checkAutoScale evaluate
									// it again.
									if(instanceHandler.getNumofMachinesforApp(id) == wanted){
										System.out.println("CLOUD FOUNDRY DEPLOYMENT COMPLETED: ");
										System.out.println(id+" IS NOW RUNNING ON "+wanted+" INSTANCES");
										sleepers.remove(Integer.toString(id));
										tempTimer2.cancel();
										tempTimer2.purge();
									}
								}
							}, 0, 5000);
							tempTimer.cancel();
							tempTimer.purge();
						}
					}
				}, 0, 5000);

			}

		}
		else if(instances < 0){
			System.out.println("SCALE DOWN EVENT!");
			// Scale-down does not wait and adds no sleeper entry, so the app is checked again on
			// the next call.
			if(options.get("scale_down_switch") != null && downSwitch)
				platformAdapter.changeAppInstances(app_id, instances);

		}
		
		// The close check is skipped while any scale-up is still waiting in sleepers.
		if(deaSwitch && sleepers.isEmpty()){
			iCloudAdapter.checkInstancesToClose(instanceHandler.getRemainingTimes());
		}

	}


	/**
	 * interval is in milliseconds, and the window starts that long before now. type must be cpu,
	 * latency or dropped; any other value checks nothing, and apps with a pending scale-up are
	 * skipped.
	 */
	public void checkAutoScale(int interval, String type) throws JsonGenerationException, JsonMappingException, IOException{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, -interval);
		int[] app_ids = platformAdapter.getRunningAppIds();
		for(int i:app_ids){
			if(!isSleeping(i)){
				if(type.equals("cpu"))
					checkCpu(i,cal);
				else if (type.equals("latency"))
					checkLatency(i,cal);
				else if(type.equals("dropped"))
					checkDropped(i, cal);
			}
		}
	}

	private boolean isSleeping(int app_id) {
		return sleepers.contains(Integer.toString(app_id));
	}

	/**
	 * Returns the handler itself, so updates made through it are what scale and its timers read.
	 */
	public InstanceHandler getInstanceHandler(){
		return instanceHandler;
	}



}
