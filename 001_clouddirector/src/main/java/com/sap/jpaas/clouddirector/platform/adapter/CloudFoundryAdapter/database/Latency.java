/*
 * Maps one latency sample for an application: the number of dropped requests, the average latency
 * and the time the sample was taken. The three-argument constructor stamps the current time. The
 * no-argument constructor leaves timestamp null and app_id at 0 for the persistence layer to fill,
 * and the provider assigns id.
 */
package com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Latency {

	@Id 
    @GeneratedValue
	private int id;
	/**
	 * The column is non-nullable, and the primitive int can never be null in Java anyway; it
	 * defaults to 0.
	 */
	@Column(nullable = false)
	private int app_id;
	private int dropped_reqs;
	private double avg_latency;
	private Date timestamp;
	
	public Latency() {		
	}
	
	public Latency(int app_id, int dropped_reqs,double avg_latency) {
		super();
		this.app_id = app_id;
		this.dropped_reqs = dropped_reqs;
		this.avg_latency = avg_latency;
		// The time is read at construction, not at save.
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
