/*
 * For each app id the database reports as running, publishes a "dea.find.droplet" request asking
 * for stats, and puts every decoded reply into CloudFoundryAdapter.systemMetricPool for
 * AggregationDaemon to average. The first request creates one reusable request object through
 * requestWithReplay together with the reply callback; later requests go through replayRequest on
 * that object, so replies for all apps reach the single callback registered on the first call.
 */
package com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.daemons;

import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.CloudFoundryAdapter;
import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.MessageBusAdapter;
import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database.DatabaseAdapter;
import com.sap.jpaas.jnats.JNatsClient;
import com.sap.jpaas.jnats.MBusCallBack;
import com.sap.jpaas.jnats.MessageContext;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class MonitoringDaemon {

	private MessageBusAdapter mBusAdapter;
	private DatabaseAdapter dbAdapter;
	/**
	 * Null until the first requestUsage call; from then on it is the one request object that is
	 * reused.
	 */
	private JNatsClient.RequestObject req;

	public MonitoringDaemon(MessageBusAdapter mBusAdapter,
			DatabaseAdapter dbAdapter) {
		this.mBusAdapter = mBusAdapter;
		this.dbAdapter = dbAdapter;
		this.req = null;
	}

	public void publishMonitoringUpdate() throws JsonGenerationException,
			JsonMappingException, IOException {

		// An empty array publishes nothing, so no usage samples reach the pool on this run.
		int[] appids = dbAdapter.getRunningAppIds();

		for (int i : appids) {
			requestUsage(createUsageRequestMessage(i));
		}

	}

	private HashMap<String, Object> createUsageRequestMessage(int app_id) {
		HashMap<String, Object> request = new HashMap<String, Object>();
		// App 7 gives {"droplet":7,"include_stats":true}; replies carrying stats.usage are what
		// saveUsages averages.
		request.put("droplet", app_id);
		request.put("include_stats", true);
		return request;

	}

	private void requestUsage(HashMap<String, Object> msg)
			throws JsonGenerationException, JsonMappingException, IOException {
		if (req == null) {
			req = mBusAdapter.getmBusClient().requestWithReplay(
					"dea.find.droplet", mBusAdapter.encodeJson(msg), null,
					new MBusCallBack() {

						@Override
						public void messageReceived(MessageContext ctx) {
							try {
								CloudFoundryAdapter.systemMetricPool
										.add(mBusAdapter.decodeJson(ctx
												.getMessage()));
							} catch (JsonParseException e) {
								e.printStackTrace();
							} catch (JsonMappingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
		}

		else {
			// Only the message changes; no callback is passed again, so replies keep going to the
			// pool through the first one.
			mBusAdapter.getmBusClient().replayRequest(req,
					mBusAdapter.encodeJson(msg));

		}

	}

}
