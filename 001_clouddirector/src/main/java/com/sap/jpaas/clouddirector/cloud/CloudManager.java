package com.sap.jpaas.clouddirector.cloud;

import com.sap.jpaas.clouddirector.cloud.adapter.HttpIaasAdapter;
import com.sap.jpaas.clouddirector.cloud.adapter.ICloudAdapter;

public class CloudManager {

	/**
	 * Factory-pattern. Produces the cloud adapter for the named cloud, talking to the IaaS at
	 * provider_uri, and returns it to the caller.
	 * 
	 * @param cloud_name
	 * @param provider_uri
	 * @return cloud_adapter:ICloudAdapter
	 * @throws Exception
	 */
	public static ICloudAdapter getCloudAdapter(String cloud_name, String provider_uri) throws Exception {
		ICloudAdapter cloud_adapter = null;

		if (cloud_name.equals("HTTP IaaS")) {
			cloud_adapter = new HttpIaasAdapter(provider_uri);
		} else {
			throw new Exception("Cloud: " + cloud_name + " Not supported");
		}

		return cloud_adapter;
	}
}
