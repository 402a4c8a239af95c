/*
 * Holds one machine's host, instance id, app id and ENGAGED or IDLE status, and works out how many
 * minutes remain in the current hour counted from when the record was created.
 */
package com.sap.jpaas.clouddirector.autoscaler;

import java.util.Date;

public class Instance {
	/**
	 * One hour in milliseconds, 3,600,000.
	 */
	private final long HOUR = 3600*1000;
	public enum Status {ENGAGED , IDLE};
	private Date start_time;
	private Status status;
	private String host;
	private int app_id;
	private String instance_id;

	
	/**
	 * status must be exactly ENGAGED or IDLE, or Status.valueOf throws; start_time is taken when
	 * this object is created.
	 */
	public Instance (String host, String instance_id, String status, int app_id) {
		start_time = new Date();
		this.host = host;
		this.status = Status.valueOf(status);
		this.app_id = app_id;
		this.instance_id = instance_id;
	}
	
	public String getInstance_id(){
		return instance_id;
	}
	
	public Status getStatus(){
		return status;
	}
	
	public void setStatus(String status){
		this.status = Status.valueOf(status);
	}
	
	public void setApp_id(int app_id){
		this.app_id = app_id;
	}
	
	public int getApp_id(){
		return app_id;
	}
	
	public boolean isEngaged(){
		return status.equals(Status.ENGAGED);
	}
	
	public boolean isIdle(){
		return status.equals(Status.IDLE);
	}
	
	public String getHost(){
		return host;
	}
	
	// Minutes left until the current started hour is used up
	public int getTimeLeft(){
		long difference = System.currentTimeMillis() - start_time.getTime();
		
		// Example: for a record created 135 minutes ago, the remainder is 15 minutes and 45 is
		// returned; results run from 60 down to 1.
		difference %= HOUR;
		
		int spentmin = (int)(difference / (1000 * 60));
		return 60 - spentmin;
		}



}
