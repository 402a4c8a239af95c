/*
 * Connects to the message bus named by a URI and, once the client reports the connection,
 * subscribes to DEA lifecycle and router subjects. Each subscription callback decodes the message
 * body into a string-keyed map and updates state shared through static fields of
 * CloudFoundryAdapter: the deaTable for DEA events and the userMetricPool for router samples. A
 * failure to build the client, or a disconnect, ends the process with status 2. encodeJson and
 * decodeJson share one Jackson ObjectMapper and are also used by MonitoringDaemon to build
 * requests and read replies.
 */
package com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter;

import com.sap.jpaas.jnats.JNatsClient;
import com.sap.jpaas.jnats.MBusCallBack;
import com.sap.jpaas.jnats.MBusLifeCycleHandler;
import com.sap.jpaas.jnats.MessageContext;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class MessageBusAdapter {

	/**
	 * Exposed through getmBusClient so MonitoringDaemon can send requests on the same connection.
	 */
	protected JNatsClient mBusClient;
	private Logger logger;
	private ObjectMapper jsonMapper = new ObjectMapper();

	public MessageBusAdapter(String mbus) {

		logger = Logger.getLogger(this.getClass().getName());
		try {
			// Credentials, if any, are taken from the user info part of the URI
			URI mbusURI = URI.create(mbus);
			HashMap<String, Object> mBusOptions = new HashMap<String, Object>();
			if (mbusURI.getUserInfo() != null) {
				// For user info "u:p" this stores user "u" and pass "p"; with no ':' the lookup of
				// index 1 throws and the catch below exits the process.
				mBusOptions.put("user", mbusURI.getUserInfo().split(":")[0]);
				mBusOptions.put("pass", mbusURI.getUserInfo().split(":")[1]);
			}
			// The handler is handed to the client so that the subscriptions are made in
			// messagebusConnected, after the connection exists.
			mBusClient = new JNatsClient(mbusURI.getHost(), mbusURI.getPort(),
					mBusOptions, new MBLifeCycleHandler());

		} catch (Throwable e) {
			// Any Throwable, runtime errors included, lands here; the exception itself is not
			// logged before the JVM exits with status 2.
			logger.log(Level.SEVERE, "Can't created Message Bus Adapter");
			System.exit(2);
		}

	}

	/**
	 * Inner, non-static class so its callbacks can read the outer logger and mBusClient.
	 */
	private class MBLifeCycleHandler implements MBusLifeCycleHandler {

		@Override
		public void messagebusConnected() {
			logger.log(Level.INFO, "Connected to the Message Bus");
			logger.log(Level.INFO, "Subscribing to the Dea messages");
			// A DEA that reports itself retired is marked IDLE under its instance_id; a message
			// without instance_id makes toString throw a NullPointerException, which the catch
			// clauses do not handle.
			mBusClient.subscribe("dea.retired", null, new MBusCallBack() {
				@Override
				public void messageReceived(MessageContext ctx) {

					try {
						String instance_id = decodeJson(ctx.getMessage()).get(
								"instance_id").toString();
						CloudFoundryAdapter.deaTable.setDeaStatus(instance_id,
								DeaTable.Status.IDLE);
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			});

			// Only the first entry of "droplets" is kept as the engaged app id; for droplets [42,
			// 7] the DEA is stored as ENGAGED with 42. An empty list throws
			// IndexOutOfBoundsException, which is not caught.
			mBusClient.subscribe("dea.engaged", null, new MBusCallBack() {
				@Override
				public void messageReceived(MessageContext ctx) {
					try {
						String instance_id = decodeJson(ctx.getMessage()).get(
								"instance_id").toString();
						List<?> droplets = (List<?>) decodeJson(
								ctx.getMessage()).get("droplets");
						CloudFoundryAdapter.deaTable.setDeaStatus(instance_id,
								DeaTable.Status.ENGAGED, Integer.parseInt(droplets.get(0).toString()));
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			});

			// A stopped DEA is removed from the table entirely rather than marked with a status.
			mBusClient.subscribe("dea.stopped", null, new MBusCallBack() {
				@Override
				public void messageReceived(MessageContext ctx) {
					try {
						String instance_id = decodeJson(ctx.getMessage()).get(
								"instance_id").toString();
						CloudFoundryAdapter.deaTable.removeDea(instance_id);
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			});

			// The instance_ip stored here is what deaTable.getIpAppMapping later matches against
			// router "host" values in AggregationDaemon.
			mBusClient.subscribe("dea.started", null, new MBusCallBack() {
				@Override
				public void messageReceived(MessageContext ctx) {
					try {
						String instance_id = decodeJson(ctx.getMessage()).get(
								"instance_id").toString();
						String instance_ip = decodeJson(ctx.getMessage()).get(
								"instance_ip").toString();
						CloudFoundryAdapter.deaTable.putNewDea(instance_id,
								instance_ip);
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			});
			
			// router.metrics and router.timeout both add the whole decoded map to the same pool;
			// AggregationDaemon tells them apart by the message's "timeout" field, not by subject.
			mBusClient.subscribe("router.metrics", null, new MBusCallBack() {
				@Override
				public void messageReceived(MessageContext ctx) {
					try {
						CloudFoundryAdapter.userMetricPool.add(decodeJson(ctx.getMessage()));
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			});
			
			mBusClient.subscribe("router.timeout", null, new MBusCallBack() {
				@Override
				public void messageReceived(MessageContext ctx) {
					try {
						CloudFoundryAdapter.userMetricPool.add(decodeJson(ctx.getMessage()));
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

		@Override
		public void mBusErrorOccured(String error) {
			logger.log(Level.SEVERE, error);
		}

		@Override
		public void mBusDisconnected() {
			System.out.println("Unable to connect to message bus==> "
					+ mBusClient.getInfo());
			logger.log(Level.SEVERE,
					"Unable to connect to message bus==> "
							+ mBusClient.getInfo());
			System.exit(2);
		}

	}

	/**
	 * For a map {droplet=7, include_stats=true} this yields a JSON object with the same two
	 * members; HashMap key order decides the member order.
	 */
	public String encodeJson(Object obj) throws JsonGenerationException,
			JsonMappingException, IOException {
		StringWriter wr = new StringWriter();
		jsonMapper.writeValue(wr, obj);
		return wr.toString();
	}

	/**
	 * Integral JSON numbers that fit in an int come back as Integer, which the (Integer) casts in
	 * AggregationDaemon depend on; a message whose top level is not a JSON object fails with a
	 * mapping exception.
	 */
	public HashMap<String, Object> decodeJson(String msg)
			throws JsonParseException, JsonMappingException, IOException {
		TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
		};
		return jsonMapper.readValue(msg, typeRef);
	}

	public JNatsClient getmBusClient() {
		return mBusClient;
	}

}
