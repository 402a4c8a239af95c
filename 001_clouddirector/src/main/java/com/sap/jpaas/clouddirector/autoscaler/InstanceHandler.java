/*
 * Keeps the machine records in a map keyed by host, so each host has exactly one record. Callers
 * add, relabel or remove records by host. The read methods each scan the whole map to derive idle
 * hosts, minutes left per idle instance, machine counts per app, or the host-to-app map of engaged
 * machines.
 */
package com.sap.jpaas.clouddirector.autoscaler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InstanceHandler {
	
	public enum ScalingDecision {SCALE_UP, KEEP_STABLE, SCALE_DOWN};
	private HashMap<String, Instance> instances;
	
	public InstanceHandler(){
		instances = new HashMap<String, Instance>();
	}
	
	
	/**
	 * A host that is already present is ignored, so its first status and app id remain until
	 * setInstanceStatus changes them.
	 */
	public void addInstance(String host, String instance_id, String status, int app_id){
		if(!instances.containsKey(host)){
			Instance i = new Instance(host, instance_id, status, app_id);
			instances.put(host, i);
		}
	}

	
	/**
	 * The host must already be registered; for an unknown host, get returns null and the setStatus
	 * call throws NullPointerException.
	 */
	public void setInstanceStatus(String host, String status, int  app_id) {
		Instance i = instances.get(host);
		i.setStatus(status);
		i.setApp_id(app_id);
		instances.put(host, i);
	}

	
	public void removeInstance(String host){
		instances.remove(host);
	}
	
	/**
	 * Keyed by instance id rather than host, and only idle machines are included, each with its
	 * minutes left from getTimeLeft.
	 */
	public HashMap<String, Integer> getRemainingTimes(){
		HashMap<String, Integer> times = new HashMap<String, Integer>();
		Iterator<HashMap.Entry<String,Instance>> it = instances.entrySet().iterator();
		while(it.hasNext()){
			HashMap.Entry<String,Instance> entry = it.next();
			Instance i = entry.getValue();
			if(i.isIdle())
				times.put(i.getInstance_id(), i.getTimeLeft());
			
		}
		return times;
	}
	
	
	/**
	 * Returns the hosts of all machines currently IDLE, in no fixed order.
	 */
	public List<String> getIdles(){
		List<String> idles = new ArrayList<String>();
		Iterator<HashMap.Entry<String,Instance>> it = instances.entrySet().iterator();
		while(it.hasNext()){
			HashMap.Entry<String,Instance> entry = it.next();
			Instance i = entry.getValue();
			if(i.isIdle())
				idles.add(i.getHost());
			
		}
		return idles;
	}
	
	
	
	/**
	 * Counts every record with this app id, whatever its status.
	 */
	public int getNumofMachinesforApp(int app_id){
		
		int result = 0;
		Iterator<HashMap.Entry<String,Instance>> it = instances.entrySet().iterator();
		while(it.hasNext()){
			HashMap.Entry<String,Instance> entry = it.next();
			Instance i = entry.getValue();
			if(i.getApp_id() == app_id)
				result++;
			
		}
		return result;
	}
	
	
	/**
	 * Logs every record but returns only engaged hosts, each mapped to its app id.
	 */
	public HashMap<String,Integer> getIpAppMapping(){
		
		HashMap<String,Integer> ipmaps = new HashMap<String, Integer>();
		System.out.println("PRINTING ALL INSTANCES");
		Iterator<HashMap.Entry<String,Instance>> it = instances.entrySet().iterator();
		while(it.hasNext()){
			HashMap.Entry<String,Instance> entry = it.next();
			Instance i = entry.getValue();
			System.out.println("HOST: "+i.getHost()+" STATUS: "+i.getStatus()+" APP_ID"+i.getApp_id());
			if(i.isEngaged())
				ipmaps.put(i.getHost(), i.getApp_id());
			
		}
		return ipmaps;
			
	}
}
