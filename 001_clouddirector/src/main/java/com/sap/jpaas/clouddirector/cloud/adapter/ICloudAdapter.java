package com.sap.jpaas.clouddirector.cloud.adapter;

import java.util.HashMap;

/**
 * Interface cloud adapters implement: they start and stop the machines (DEAs) of the platform at
 * the IaaS.
 */
public interface ICloudAdapter {

	/**
	 * The map holds the director's whole configuration.
	 * 
	 * @param options
	 */
	public void setOptions(HashMap<String, Object> options);

	/**
	 * Starts one new machine from the given image in the given landscape.
	 * 
	 * @param image
	 * @param landscape_id
	 */
	public void startNewInstance(String image, String landscape_id);

	/**
	 * Stops the machine with the given instance id.
	 * 
	 * @param instance_id
	 */
	public void stopInstance(String instance_id);
}
