/*
 * Static helpers for autoscaling: one builds the scale-event message and one turns a Usage's CPU
 * value into a vote.
 */
package com.sap.jpaas.clouddirector.engines.autoscalingengine;

import com.sap.jpaas.clouddirector.adapters.dbadapter.Usage;

import java.util.HashMap;

public class AutoScaleUtil {
	
	
	public static HashMap<String,Object> createScaleEventMsg(int app_id,int numofinstances){
		 
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("droplet", app_id);
		request.put("number_of_instances", numofinstances);
		return request;
	}
	
	/**
	 * 
	 * return:
	 * 1: upvoted
	 * -1: downvoted
	 * 0: novoted
	 */
	public static int getVote(Usage u,int high_limit,int low_limit){
		double cpu_usage = u.getCpu_usage();
		// Both comparisons are strict: with limits 80 and 20, CPU 85 votes 1, 80 votes 0 and 15
		// votes -1.
		if(cpu_usage>high_limit){
			return 1;
		}
		if(cpu_usage<low_limit){
			return -1;
		}else
			return 0;
	}
}
