/*
 * JPA entity, persisted under the entity name Usage, holding one CPU, memory and disk reading of
 * an application instance with the time it was made; the id is generated on save.
 */
package com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Averaged usage of one application instance, queried as Usage by app_id, instance_index and
 * timestamp.
 */
@Entity(name = "Usage")
public class SystemMetrics {

	@Id
	@GeneratedValue
	private int id;
	@Column(nullable = false)
	private int app_id;
	private int instance_index;
	private double cpu_usage;
	private double mem_usage;
	private int disk_usage;
	private Date timestamp;

	/**
	 * No-argument constructor for the persistence provider, which fills the fields when it loads a
	 * row.
	 */
	public SystemMetrics() {
	}

	/**
	 * The timestamp is the construction time.
	 */
	public SystemMetrics(int app_id, int instance_index, double cpu_usage, double mem_usage, int disk_usage) {
		this.app_id = app_id;
		this.instance_index = instance_index;
		this.cpu_usage = cpu_usage;
		this.mem_usage = mem_usage;
		this.disk_usage = disk_usage;
		// Set here rather than passed in, so the row carries the moment the reading object was
		// made, not the moment it is saved.
		this.timestamp = new Date();
	}

	public double getCpu_usage() {
		return cpu_usage;
	}

	public void setCpu_usage(double cpu_usage) {
		this.cpu_usage = cpu_usage;
	}

	public double getMem_usage() {
		return mem_usage;
	}

	public void setMem_usage(double mem_usage) {
		this.mem_usage = mem_usage;
	}

	public int getDisk_usage() {
		return disk_usage;
	}

	public void setDisk_usage(int disk_usage) {
		this.disk_usage = disk_usage;
	}
}
