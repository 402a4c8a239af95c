/*
 * Asks the message bus for the stats of every started application and collects the replies into a
 * shared list. publishMonitoringUpdate builds one request per application ID read from the
 * database. The first request registers a callback, and later requests go through replayRequest
 * with the same request handle. Each reply is decoded from JSON and added to messagepool, which
 * AggregationEngine later copies and clears.
 */
package com.sap.jpaas.clouddirector.engines;

import com.sap.jpaas.clouddirector.adapters.MessageBusAdapter;
import com.sap.jpaas.clouddirector.adapters.dbadapter.DatabaseAdapter;
import com.sap.jpaas.jnats.JNatsClient;
import com.sap.jpaas.jnats.MBusCallBack;
import com.sap.jpaas.jnats.MessageContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class MonitoringEngine {
	
	private MessageBusAdapter mBusAdapter;
	private DatabaseAdapter startedAppIdsProvider;
	/**
	 * Null until the first request; after that it holds the handle passed to replayRequest, so the
	 * callback is registered only on the first call.
	 */
	private JNatsClient.RequestObject req;
	private List<HashMap<String,Object>> messagepool;
	
	public MonitoringEngine(MessageBusAdapter mBusAdapter,DatabaseAdapter startedAppIdsProvider,
			List<HashMap<String,Object>> messagepool){
		this.mBusAdapter = mBusAdapter;
		this.startedAppIdsProvider = startedAppIdsProvider;
		this.messagepool=messagepool;
		req=null;
	}
	
	public void publishMonitoringUpdate() throws JsonGenerationException, JsonMappingException, IOException{
		//Get the application IDs from the database
		int[] appids = startedAppIdsProvider.getStartedAppIds();
		
		//Publish message for each application id with corresponding application id on the message
		//A listener on appserver will pick up the message and reply with necessary information
		for(int i:appids){
			// One request per ID; an empty array sends nothing.
			requestUsage(createUsageRequestMessage(i));
		}
	}

	
	/**
	 * Builds {"droplet": id, "include_stats": true}; the "droplet" and "stats" fields that
	 * AggregationEngine reads come from the replies to this request.
	 */
	private HashMap<String,Object> createUsageRequestMessage(int app_id){
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("droplet", app_id);
		request.put("include_stats", true);
		return request;
	}
	
	private void requestUsage(HashMap<String, Object> msg) throws JsonGenerationException, JsonMappingException, IOException{
		if(req==null){
			req=mBusAdapter.getmBusClient().requestWithReplay("dea.find.droplet", mBusAdapter.encodeJson(msg), null, new MBusCallBack(){

				@Override
				public void messageReceived(MessageContext ctx) {
					try {
						// If decoding fails, the stack trace is printed and the reply is dropped,
						// so it never reaches the pool.
						messagepool.add(mBusAdapter.decodeJson(ctx.getMessage()));
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			});
		}else{
			mBusAdapter.getmBusClient().replayRequest(req, mBusAdapter.encodeJson(msg));
		}
		
		
	}
	
}
