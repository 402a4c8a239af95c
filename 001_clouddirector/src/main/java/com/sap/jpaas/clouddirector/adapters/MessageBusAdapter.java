/*
 * Connects to the message bus named by a URI and, once connected, subscribes to four DEA subjects
 * whose JSON bodies carry an instance_id. Each message becomes a call on the shared DeaHandler:
 * dea.started adds an entry, dea.engaged and dea.retired set ENGAGED and IDLE, and dea.stopped
 * removes it. The subscriptions are made from the connected callback, so they exist only after the
 * client reports a connection. A failed setup or a later disconnect ends the process with exit
 * status 2.
 */
package com.sap.jpaas.clouddirector.adapters;

import com.sap.jpaas.jnats.JNatsClient;
import com.sap.jpaas.jnats.MBusCallBack;
import com.sap.jpaas.jnats.MBusLifeCycleHandler;
import com.sap.jpaas.jnats.MessageContext;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class MessageBusAdapter {

	protected JNatsClient mBusClient;
	private Logger logger;
	private ObjectMapper jsonMapper = new ObjectMapper();
	private DeaHandler deahandler;

	public MessageBusAdapter(String mbus, DeaHandler deahandler) {
		logger = Logger.getLogger(this.getClass().getName());

		this.deahandler = deahandler;

		try {

			// User info must have the form user:pass; a value without a colon makes the [1] index
			// throw, which the catch below turns into the exit. A URI with no port gives -1 from
			// getPort.
			URI mbusURI = URI.create(mbus);
			HashMap<String, Object> mBusOptions = new HashMap<String, Object>();

			if (mbusURI.getUserInfo() != null) {
				mBusOptions.put("user", mbusURI.getUserInfo().split(":")[0]);
				mBusOptions.put("pass", mbusURI.getUserInfo().split(":")[1]);
			}

			mBusClient = new JNatsClient(mbusURI.getHost(), mbusURI.getPort(),
					mBusOptions, new MBLifeCycleHandler());

		} catch (Throwable e) {
			// Any failure, errors included, is logged and ends the JVM, so the constructor never
			// returns with the client unset.
			logger.log(Level.SEVERE, "Can't created Message Bus Adapter");
			System.exit(2);
		}
	}

	/**
	 * Client callbacks for connect, error and disconnect; they use the outer logger, client and
	 * handler.
	 */
	private class MBLifeCycleHandler implements MBusLifeCycleHandler {
		public void messagebusConnected() {
			logger.log(Level.INFO, "Connected to the Message Bus");
			logger.log(Level.INFO, "Subscribing to the Dea messages");

			mBusClient.subscribe("dea.retired", null, new MBusCallBack() {

				@Override
				public void messageReceived(MessageContext ctx) {
					try {
						// The id is read with toString, so a numeric id in the JSON arrives as its
						// decimal text; a body that fails to parse is printed and dropped, leaving
						// the table unchanged.
						String instance_id = decodeJson(ctx.getMessage()).get(
								"instance_id").toString();

						// Only dea.started adds entries; setDeaStatus leaves an id not yet started
						// out.
						deahandler.setDeaStatus(instance_id,
								DeaHandler.Status.IDLE);

					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			});
			mBusClient.subscribe("dea.engaged", null, new MBusCallBack() {

				@Override
				public void messageReceived(MessageContext ctx) {
					try {
						String instance_id = decodeJson(ctx.getMessage()).get(
								"instance_id").toString();

						deahandler.setDeaStatus(instance_id,
								DeaHandler.Status.ENGAGED);

					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			});
			mBusClient.subscribe("dea.stopped", null, new MBusCallBack() {

				@Override
				public void messageReceived(MessageContext ctx) {
					try {
						String instance_id = decodeJson(ctx.getMessage()).get(
								"instance_id").toString();

						// Removing an id the table does not hold has no effect, so a stop for an
						// instance already collected changes nothing.
						deahandler.removeDea(instance_id);

					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			});
			mBusClient.subscribe("dea.started", null, new MBusCallBack() {

				@Override
				public void messageReceived(MessageContext ctx) {
					try {
						String instance_id = decodeJson(ctx.getMessage()).get(
								"instance_id").toString();

						// putNewDea ignores a repeat, so a duplicate dea.started keeps the first
						// start time.
						deahandler.putNewDea(instance_id);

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

		public void mBusErrorOccured(String error) {
			logger.log(Level.SEVERE, error);
		}

		/**
		 * The process exits instead of reconnecting; the connection info goes to both standard
		 * output and the log.
		 */
		public void mBusDisconnected() {
			System.out.println("Unable to connect to message bus==> "
					+ mBusClient.getInfo());
			logger.log(Level.SEVERE, "Unable to connect to message bus==> "
					+ mBusClient.getInfo());
			System.exit(2);
		}

	}

	public String encodeJson(Object obj) throws JsonGenerationException,
			JsonMappingException, IOException {

		StringWriter wr = new StringWriter();
		jsonMapper.writeValue(wr, obj);
		return wr.toString();

	}

	public HashMap<String, Object> decodeJson(String msg)
			throws JsonParseException, JsonMappingException, IOException {

		// The anonymous TypeReference subclass keeps the generic map type at runtime, so a JSON
		// object decodes to a HashMap with String keys.
		TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
		};
		return jsonMapper.readValue(msg, typeRef);

	}

	public JNatsClient getmBusClient() {
		return mBusClient;
	}

}
