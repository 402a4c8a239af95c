package com.sap.jpaas.clouddirector.platform.adapter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Interface platform adapters should implement when extending
 * the service.
 * 
 *
 */
public interface PlatformAdapter {
	
	/**
	 * If the adapter needs to do some initializations, 
	 * such as db connections etc, the put such routines
	 * inside this public method implementation.
	 * The map should hold all needed key-value pairs
	 * for initializing the platform adapter.
	 * 
	 * @param options
	 */	
	public void setOptions(HashMap<String, Object> options);
	
	/**
	 * If the platform has an monitoring/agent module
	 * that gathers usage statisiics into a database etc.,
	 * with a possible aggregation daemon, then this
	 * method should invoke it.
	 * 
	 * Otherwise leave this method's implementation empty.
	 */
	public void startMonitoringAgent();
	
	/**
	 * If the platform has DEAs/VMs/PaaSes that can be shut
	 * down to save the global resource consumption, 
	 * implement this method so that it returns a list of 
	 * all IDs of the instance that can be shut down for good.
	 * 
	 * Otherwise leave this method's implementation empty
	 * 
	 * @return list of VM/PaaS Instance IDs
	 */
	public List<String> getShutDownIds();
	
	/**
	 * Implement this operation if you have a distributed
	 * routing service inside of your platform. 
	 *  
	 * This routine will share scaling event across your service 
	 * instances so that they are coherent between other routing 
	 * instances.
	 * 
	 * @param app_id
	 * @param n_instances
	 */
	public void publishScalingEventMessage(int app_id, int n_instances);
	
	
    /**
     * Get the IDs of the running applications.
     * 
     * @return int[] app_ids -> array of application IDs
     */
    int[] getRunningAppIds();
	
    /**
     * Get array of running VM IDs regarding a certain application ID & time.
     * 
     * @param app_id
     * @return int[] ins_ids -> array of VM IDs
     * @param time
     */
    int[] getInstanceIds(int app_id, Date time);
	
    /**
     * Get all the CPU metrics for given application ID and instance
     * starting from given time.
     * 
     * @param app_id
     * @param ins_id
     * @param time
     * @return double[] cpus -> CPU usage values.
     */
    double[] getCpuMetrics(int app_id, int ins_id, Date time);
	
	
	/**
	 * Get all the measured latencies for a given application
	 * starting from a given point of time.
	 * 
	 * @param app_id
	 * @param time
	 * @return double[] latencies -> average latencies
	 */
	double[] getAverageLatencies(int app_id, Date time);
}
