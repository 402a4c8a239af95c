/*
 * Maps one user-metrics row for an application: dropped requests, average latency and a timestamp.
 * DatabaseAdapter.saveUserMetrics stores these rows, and getUserMetrics reads them back with an
 * HQL filter on app_id and timestamp. Renaming either field therefore breaks that query.
 */
package com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class UserMetrics {

	@Id 
    @GeneratedValue
	private int id;
	/**
	 * A primitive int, so an unset value is stored as 0 rather than rejected as null.
	 */
	@Column(nullable = false)
	private int app_id;
	private int dropped_reqs;
	private double avg_latency;
	private Date timestamp;
	
	public UserMetrics() {		
	}
	
	public UserMetrics(int app_id, int dropped_reqs,double avg_latency) {
		super();
		this.app_id = app_id;
		this.dropped_reqs = dropped_reqs;
		this.avg_latency = avg_latency;
		// getUserMetrics matches this value against timestamp >= its lower bound. A row built at
		// 10:00:05 is returned for a bound of 10:00:00 but not for 10:00:06.
		this.timestamp = new Date();
	}
	public int getId() {
		return id;
	}
	public int getApp_id() {
		return app_id;
	}
	public int getDropped_reqs() {
		return dropped_reqs;
	}
	public double getAvg_latency() {
		return avg_latency;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setApp_id(int app_id) {
		this.app_id = app_id;
	}
	public void setDropped_reqs(int dropped_reqs) {
		this.dropped_reqs = dropped_reqs;
	}
	public void setAvg_latency(double avg_latency) {
		this.avg_latency = avg_latency;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	
	
}
