/*
 * Hibernate-mapped entity for one provisioned service, keyed by name, with service type, plan and
 * provisioning info as non-null columns; ProvisionedServiceDAO saves, queries, updates and deletes
 * these instances.
 */
package com.sap.jpaas.servicenode.dao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PersistenceUnit;

@PersistenceUnit
@Entity(name = "ProvisionedService")
public class ProvisionedService {
	
	public ProvisionedService()
	{
		
	}
	
	/**
	 * The primary key, so updateorCreate looks records up by name and two records cannot share one
	 * name.
	 */
	@Id
	private String name ;
	@Column(nullable = false)
	private String serviceType ;
	@Column(nullable = false)
	private String plan ;
	@Column(nullable = false)
	private String prov_info;
	public String getName() {
		return name;
	}
	public String getPlan() {
		return plan;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPlan(String plan) {
		this.plan = plan;
	}
	public String getServiceType() {
		return serviceType;
	}
	public String getProv_info() {
		return prov_info;
	}
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	public void setProv_info(String prov_info) {
		this.prov_info = prov_info;
	}

}
