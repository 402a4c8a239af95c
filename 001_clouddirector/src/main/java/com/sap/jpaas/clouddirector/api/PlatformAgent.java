/*
 * Declares the calls to add, relabel and remove a per-host instance record, and to fetch a map
 * from host to app id.
 */
package com.sap.jpaas.clouddirector.api;

import java.util.HashMap;

public interface PlatformAgent {
	public void removeInstance(String host);

	public void addInstance(String host, String instance_id, String status,  String app_id);
	
	public HashMap<String, Integer> getIpAppMapping();

	public void setInstanceStatus(String host, String status, String app_id);
	
}
