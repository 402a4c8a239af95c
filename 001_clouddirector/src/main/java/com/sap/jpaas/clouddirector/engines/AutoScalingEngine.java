package com.sap.jpaas.clouddirector.engines;

import com.sap.jpaas.clouddirector.adapters.MessageBusAdapter;
import com.sap.jpaas.clouddirector.adapters.dbadapter.DatabaseAdapter;
import com.sap.jpaas.clouddirector.adapters.dbadapter.Usage;
import com.sap.jpaas.clouddirector.cloud.adapter.ICloudAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public class AutoScalingEngine {

	/**
	 * Static decalarations for seeting some initial states for the scale up
	 * scale down mechanisms
	 */
	private static final double SCALE_UP_LIMIT = 0.4;
	private static final double SCALE_DOWN_LIMIT = -0.6;
	private static final int SMART_KILL_MIN = 15;
	private static final int LOW_CPU_LIMIT = 30;
	private static final int HIGH_CPU_LIMIT = 85;
	private static final int SCALE_DOWN_INSTANCES = 1; // Number of instances
														// to kill per scale down
	private static final int MAX_NUM_INSTANCES = 10; // Max interances to exist

	/**
	 * Message Bus adapter,cloud iCloudAdapter, database adapter
	 */
	private DatabaseAdapter dbAdapter;
	private MessageBusAdapter mBusAdapter;
	private ICloudAdapter iCloudAdapter;

	/**
	 * Options loaded from the configuration
	 */
	private HashMap<String, Object> options;

	/**
	 * Calendar instance for different calculations of specific timestamps
	 */
	private Calendar cal;

	/**
	 * The constructor of the engine that sets class variables
	 * 
	 * @param dbAdapter
	 * @param mBusAdapter
	 * @param iCloudAdapter
	 * @param options
	 */
	public AutoScalingEngine(DatabaseAdapter dbAdapter,
			MessageBusAdapter mBusAdapter, ICloudAdapter iCloudAdapter,
			HashMap<String, Object> options) {
		this.dbAdapter = dbAdapter;
		this.mBusAdapter = mBusAdapter;
		this.iCloudAdapter = iCloudAdapter;
		this.options = options;

	}

	/**
	 * The main operational method of the engine that collects data from the
	 * database and makes the scale up and scale down decisions, or it just
	 * leaves the system as is.
	 * 
	 * @param interval
	 * @throws IOException
	 * @throws JsonMappingException
	 * @throws JsonGenerationException
	 */
	public boolean autoscale(int interval) throws JsonGenerationException,
			JsonMappingException, IOException {

		boolean scaled = false;
		int[] appIds = dbAdapter.getStartedAppIds();
		cal = Calendar.getInstance();
		// The window starts interval milliseconds before now, and every query in this run uses
		// that same start.
		cal.add(Calendar.MILLISECOND, -interval);
		// Pre construct the list var
		List<Integer> instances = new ArrayList<Integer>();

		for (int appId : appIds) { // Iterate over whole set of apps
			System.out.println("Application: " + appId);
			instances = dbAdapter.getDistinctInstanceIds(appId, cal.getTime());// Construct
																				// the
																				// list
			int appDecision = 0;
			for (Integer instanceId : instances) { // Iterate over the set of
													// instances
													// for each app
				appDecision += getInstanceDecision(appId, instanceId,
						cal.getTime());
			}
			System.out.println("Application: " + appId + " Application Decision:"
					+ appDecision);
			// The app decision is a net count of instance votes: three instances voting +1, +1, -1
			// give +1 and scale up. A zero sum changes nothing.
			if (appDecision > 0) { // Positive app decision means scale UP!
				scaleUp(instances.size());
				scaled = true;
			}
			if (appDecision < 0) { // Negative app decision means scale DOWN!
				// scaleDown only returns true or throws, so this never clears a flag set by an
				// earlier app.
				scaled = scaleDown(appId, SCALE_DOWN_INSTANCES);
			}
		}

		return scaled;
	}

	/**
	 * Deciding for the application instane whether we have to scaleUp/ScaleDown
	 * or leav the system in the current state
	 * 
	 * @param appId
	 * @param instanceId
	 * @param time
	 * @return
	 */
	private int getInstanceDecision(int appId, int instanceId, Date time) {

		List<Usage> usages = dbAdapter.getScalingUsages(appId, time, instanceId);
		double rawDecision = 0;
		for (Usage usage : usages) {
			rawDecision += getVote(usage);
		}
		// With no usages in the window this is 0.0 / 0, which gives NaN; every comparison below is
		// then false, so the instance votes 0.
		rawDecision = rawDecision / usages.size(); // Calculating raw decision
													// from the votes
		System.out.println("Instance Decision: " + rawDecision);

		// The mean vote lies in [-1, 1]. Scaling up needs e.g. 5 of 10 usages high (0.5). Scaling
		// down needs e.g. 7 of 10 low (-0.7), so the thresholds lean towards keeping capacity.
		if (rawDecision > SCALE_UP_LIMIT) { // Decision over a threshold means
											// SCALE UP!
			return 1;
		}
		if (rawDecision < SCALE_DOWN_LIMIT) {
			return -1;
		}
		return 0;
	}

	/**
	 * The start new instance event of the scale up
	 * 
	 * @param instances
	 */
	private void scaleUp(int instances) {

		int newInstances = scaleupinstances(instances);
		for (int i = 0; i < newInstances; i++) {
			// options must hold both keys. A missing key makes toString() throw a
			// NullPointerException.
			iCloudAdapter.startNewInstance(options.get("dea_image").toString(),
					options.get("landscape_id").toString());
		}
		System.out.println("SCALE UP EVENT!");
	}

	/**
	 * 
	 * The action of sending the stop instance command to another entity of the
	 * CloudDirector
	 * 
	 * @param appId
	 * @param numberOfInstances
	 * @return
	 * @throws JsonGenerationException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	private boolean scaleDown(int appId, int numberOfInstances)
			throws JsonGenerationException, JsonMappingException, IOException {
		String msg = mBusAdapter
				.encodeJson(createScaleDownRequestMessage(appId,
						numberOfInstances));
		mBusAdapter.getmBusClient().publish("clouddirector.scaledown", msg);
		System.out.println("Sending Message " + appId + " " + numberOfInstances);
		return true;
	}

	/**
	 * The logic within which we controle if an instance is a candidate for
	 * killing or not
	 * 
	 * @param smartKillZone
	 * @return
	 */
	public boolean isInSmartKillZone(int smartKillZone) {

		Calendar calendar = Calendar.getInstance();
		// With a zone of 15, this is true from minute 45 to minute 59 of each hour.
		return calendar.get(Calendar.MINUTE) >= 60 - smartKillZone;

	}

	/**
	 * The algorithm used to vote for the individual DATA routes, and this could
	 * be extended to other metrics as well
	 * 
	 * @param usage
	 * @return
	 */
	private int getVote(Usage usage) {
		double cpuUsage = usage.getCpu_usage();
		// Strict comparisons mean CPU usage of exactly 85 or 30 votes 0.
		if (cpuUsage > HIGH_CPU_LIMIT) {
			return 1;
		}
		if (cpuUsage < LOW_CPU_LIMIT) {
			return -1;
		}
		return 0;
	}

	/**
	 * Constructing the scale down message
	 * 
	 * @param appId
	 * @param numberOfInstances
	 * @return
	 */
	private HashMap<String, Object> createScaleDownRequestMessage(int appId,
			int numberOfInstances) {
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("droplet", appId);
		request.put("number_of_instances", numberOfInstances);
		return request;
	}

	/**
	 * Algorithm for calculationg the number of instances to start when moving
	 * to scale up, by adding half of the existing number of instances (rounded
	 * up), capped at the maximum number of instances
	 * 
	 * @param currentInstances
	 * @return
	 */
	private int scaleupinstances(int currentInstances) {
		// Adds half the current count, rounded up, without passing MAX_NUM_INSTANCES: 5 gives 3,
		// and 8 gives 4, capped to 2. At 10 or more the result is zero or negative and no instance
		// starts.
		int newInstances = (int) Math.ceil((double) currentInstances / 2);
		if ((newInstances + currentInstances) >= MAX_NUM_INSTANCES) {
			newInstances = MAX_NUM_INSTANCES - currentInstances;
		}
		return newInstances;
	}

}
