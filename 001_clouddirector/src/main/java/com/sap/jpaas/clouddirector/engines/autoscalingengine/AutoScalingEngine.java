/*
 * Makes periodic scaling decisions from stored CPU usage. Each call to autoscale first counts down
 * the cooldowns in sleepers. Then, for every started application that is not cooling down, it
 * reads each instance's usages since now minus the interval. Each instance gets the mean of its
 * CPU votes, mapped to -1, 0 or 1, and the application decision is the sum of these instance
 * values. A positive sum publishes a scale event, starts a new instance and begins a cooldown; a
 * negative sum publishes a scale event only. All limits, magnitudes and switches are read once
 * from options in the constructor.
 */
package com.sap.jpaas.clouddirector.engines.autoscalingengine;

import com.sap.jpaas.clouddirector.adapters.MessageBusAdapter;
import com.sap.jpaas.clouddirector.adapters.dbadapter.DatabaseAdapter;
import com.sap.jpaas.clouddirector.adapters.dbadapter.Usage;
import com.sap.jpaas.clouddirector.cloud.adapter.ICloudAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public class AutoScalingEngine {
	
	/**
	 * Thresholds compared against an instance's mean vote, which lies in [-1, 1].
	 */
	private double scale_up_limit;
	private double scale_down_limit;
	private int low_cpu_limit;
	private int high_cpu_limit;
	/**
	 * scale picks its branch from the sign of the value passed in, not from the decision that led
	 * to the call.
	 */
	private int scale_down_magnitude;
	private int scale_up_magnitude;
	private int max_num_instances;
	private int sleep_period;
	private DatabaseAdapter dbAdapter;
	private MessageBusAdapter mBusAdapter;
	private ICloudAdapter iCloudAdapter;
	private Calendar cal;
	private HashMap<String,Object> options;
	/**
	 * Keyed by the application ID as a string; the value is the remaining cooldown in
	 * milliseconds.
	 */
	private HashMap<String, Integer> sleepers;
	private boolean upSwitch, downSwitch;
	
	public AutoScalingEngine(DatabaseAdapter dbAdapter,MessageBusAdapter mBusAdapter,
			ICloudAdapter iCloudAdapter,HashMap<String,Object> options){
		this.dbAdapter=dbAdapter;
		this.mBusAdapter=mBusAdapter;
		this.iCloudAdapter=iCloudAdapter;
		this.options=options;
		sleepers = new HashMap<String,Integer>();

		
		// Every key read here must be present, because a missing key makes toString throw
		// NullPointerException.
		scale_up_limit = Double.parseDouble(options.get("scale_up_limit").toString());
		scale_down_limit = Double.parseDouble(options.get("scale_down_limit").toString());
		low_cpu_limit = Integer.parseInt(options.get("low_cpu_limit").toString());
		high_cpu_limit = Integer.parseInt(options.get("high_cpu_limit").toString());
		scale_down_magnitude = Integer.parseInt(options.get("scale_down_magnitude").toString());
		scale_up_magnitude = Integer.parseInt(options.get("scale_up_magnitude").toString());
		max_num_instances = Integer.parseInt(options.get("max_num_instances").toString());
		// In milliseconds, counted down on each call by updateSleepers.
		sleep_period=Integer.parseInt(options.get("sleep_period_min").toString())*60000;
		upSwitch = Boolean.parseBoolean(options.get("scale_up_switch").toString());
		downSwitch = Boolean.parseBoolean(options.get("scale_down_switch").toString());
	}
	
	/**
	 * Scale app instances based on the usages of the last given interval
	 * @param interval length of the interval in milliseconds
	 */
	public void autoscale(int interval) throws JsonGenerationException, JsonMappingException, IOException{
		// The start of the window: now minus the interval. The same instant bounds both the
		// instance lookup and the usage lookup.
		cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, -interval);
		
		
		// Runs before the loop, so an application put to sleep in this call is first counted down
		// on the next call.
		updateSleepers(interval);
		
		int[] app_ids=dbAdapter.getStartedAppIds();
		List<Integer> instlist = new ArrayList<Integer>();
		for(int i:app_ids){
			if(!isSleeping(i)){
				System.out.println("Instance Votes: ");
				instlist = dbAdapter.getDistinctInstanceIds(i, cal.getTime());
				int appdecision=0;
				int vote;
								
				for(Integer inst:instlist){
					vote = getInstanceDecision(i, inst, cal.getTime());
					// Instance decisions of 1, 1 and -1 sum to 1, which scales up; with no
					// instances the sum stays 0 and nothing happens.
					appdecision+=vote;
					System.out.print(vote+" ");
				}
				System.out.println("Application ID: "+i+" Application Decision:"+appdecision);
				
				
				if(appdecision>0)
				{
					scale(i,scale_up_magnitude);//SCALE UP!!!
					// Only scale-up starts a cooldown, so an application can be scaled down on
					// consecutive calls.
					sleepers.put(i+"", sleep_period);
				}
				
				if(appdecision<0)
					scale(i,scale_down_magnitude);//SCALE DOWN!!!
			}
		}
		

	}
	
	private int getInstanceDecision(int app_id,int index,Date time){
		List<Usage> usages = dbAdapter.getScalingUsages(app_id, time, index);
		double rawdecision = 0;
		System.out.println("Internal Votes: "+rawdecision);
		for(Usage u:usages){
			int vote = AutoScaleUtil.getVote(u, high_cpu_limit, low_cpu_limit);
			rawdecision+=vote;
			System.out.print(vote+" ");
		}
		
		// The mean vote: 1, 1, 0 gives 2/3. With no usages this is NaN, which votes 0.
		rawdecision/=usages.size();
		System.out.println("Instance Decision: "+rawdecision);
		
		// At this point rawdecision lies in [-1, 1], compared against the double limits.
		if(rawdecision>scale_up_limit)
			return 1;
		if(rawdecision<scale_down_limit)
			return -1;
		else
			return 0;
	}
	
	private void scale(int app_id,int instances) throws JsonGenerationException, JsonMappingException, IOException{
		String msg=mBusAdapter.encodeJson(AutoScaleUtil.createScaleEventMsg(app_id, instances));
		// An action happens only when the option key is present and its switch is true; zero
		// instances does nothing.
		if(instances>0){
			if(options.get("scale_up_switch")!=null && upSwitch){
				mBusAdapter.getmBusClient().publish("clouddirector.scalingevent", msg);
				// After the event is published, one new instance is started from the dea_image and
				// landscape_id options, whatever the magnitude.
				iCloudAdapter.startNewInstance(options.get("dea_image").toString(),options.get("landscape_id").toString());
				System.out.println("SCALE UP EVENT!");
			}
		}else if(instances<0){
			if(options.get("scale_down_switch")!=null&&downSwitch){
				mBusAdapter.getmBusClient().publish("clouddirector.scalingevent", msg);
				System.out.println("SCALE DOWN EVENT!");
			}
		}
	}
	
	private void updateSleepers(int interval){
		Iterator<Map.Entry<String, Integer>> it = sleepers.entrySet().iterator();
		while (it.hasNext()) {
		    Map.Entry<String, Integer> entry = it.next();
		    Integer n=entry.getValue();
		    // An application stays asleep through the call where its value reaches 0 or below, and
		    // the entry is removed on the following call.
		    if(n<=0)
		    	it.remove();
		    else{
		    	// The interval in milliseconds per call. A sleep of 5 minutes with a 60000 ms
		    	// interval counts 4, 3, 2, 1, 0 minutes, and the entry is removed on the sixth call.
		    	entry.setValue(n-interval);
		    }
		}
	}
	
	private boolean isSleeping(int app_id){
		// Only the presence of the key matters, not the remaining time.
		return sleepers.containsKey(app_id+"");
	}

}
