/*
 * Runs a service node for one service type: it reads a YAML configuration, writes or checks a
 * process id file, loads the stored provisioned services, connects to a message bus, and answers
 * provision, unprovision, bind, unbind and discover requests. Subclasses supply the service name,
 * the readiness check, the announcement body and the actual provision and bind work. Each handler
 * here decodes the JSON request, calls the matching abstract method and publishes a JSON reply,
 * either with a success flag or with an error built from the exception. The handlers depend on the
 * logger, mapper, store and bus client that initialize sets up, so initialize runs first.
 */
package com.sap.jpaas.servicenode;

import com.sap.jpaas.jnats.JNatsClient;
import com.sap.jpaas.jnats.MBusCallBack;
import com.sap.jpaas.jnats.MBusLifeCycleHandler;
import com.sap.jpaas.jnats.MessageContext;
import com.sap.jpaas.servicenode.dao.ProvisionedService;
import com.sap.jpaas.servicenode.dao.ProvisionedServiceDAO;
import com.sap.jpaas.servicenode.errors.NodeError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.yaml.snakeyaml.Yaml;

public abstract class JServiceNode {
	/**
	 * Parsed YAML root; this class reads the mbus, node_id, local_db and pid keys, and a missing
	 * key makes toString throw NullPointerException.
	 */
	protected HashMap<String, Object> options;
	protected Logger logger;
	private String mbus;
	private String local_db;
	protected String node_id;
	private JNatsClient mBusClient;
	private ObjectMapper jsonMapper;
	private ProvisionedServiceDAO psdao;
	/**
	 * Services of this type: appended to after each provision, reloaded from the store after each
	 * unprovision.
	 */
	protected List<ProvisionedService> provisions;
	/**
	 * Read by setupPidFile during initialize, so its value at that moment is what gets written to,
	 * or compared with, the pid file.
	 */
	protected int pid;

	/**
	 * This method will be called to initialize the configuration and
	 * local_db and connect to the message bus.
	 * 
	 * @param config_stream
	 *            YAML configuration stream, or null to use the default one.
	 * @throws URISyntaxException
	 */
	public void initialize(FileInputStream config_stream) throws Exception,
			URISyntaxException {
		logger = Logger.getLogger(getClass().getName());
		jsonMapper = new ObjectMapper();

		logger.log(Level.INFO, "Reading the configuration...");
		if (config_stream == null)
			config_stream = getDefaultConfigStream();

		Yaml yaml = new Yaml();
		// A YAML mapping loads as a LinkedHashMap, a HashMap subclass, so the cast holds; a
		// document whose root is not a mapping fails here.
		options = (HashMap<String, Object>) yaml.load(config_stream);
		config_stream.close();
		mbus = options.get("mbus").toString();
		node_id = options.get("node_id").toString();

		local_db = options.get("local_db").toString();

		psdao = new ProvisionedServiceDAO(local_db);
		// An exception from the pid check ends initialize before provisions are loaded and before
		// any bus connection is made.
		setupPidFile();

		this.provisions = psdao.getProvisionedServices(getServiceName());


		try {

			URI mbusURI = URI.create(mbus);

			HashMap<String, Object> mBusOptions = new HashMap<String, Object>(); 
			
			// User info such as "user:pw" is split on colons; without a colon index 1 is out of
			// range, and the catch below then exits with status 2.
			if(mbusURI.getUserInfo()!=null){
				mBusOptions.put("user", mbusURI.getUserInfo().split(":")[0]);
				mBusOptions.put("pass", mbusURI.getUserInfo().split(":")[1]);
			}
			
			
			// getPort is -1 when the URI names no port, and that value is passed on as is;
			// subscriptions happen later, in the lifecycle handler's connect callback.
			this.mBusClient = new JNatsClient(mbusURI.getHost(),
					mbusURI.getPort(),mBusOptions, new MBLifeCycleHandler());

		} catch (Throwable e) {
			// Any failure while building the client ends the process with exit status 2, the same
			// status a bus disconnect uses.
			logException((Exception) e);
			System.exit(2);
		}

		// A daemon timer does not keep the JVM alive; the first broadcast comes after 1000 ms and
		// then every 30000 ms, and a null reply means broadcast.
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				send_node_announcement(null);

			}
		}, 1000, 30000);
	}

	/**
	 * With an existing file whose first line is "1234", pid 1234 returns early and pid 0 throws;
	 * that early return registers no shutdown hook. Only a newly written file gets the hook that
	 * deletes it on exit.
	 */
	private void setupPidFile() throws Exception {

		System.out.println(options.get("pid").toString());
		final File f = new File(options.get("pid").toString());

		if (f.exists()) {
			synchronized (f) {
				FileInputStream fs = new FileInputStream(f);
				String fPid = new BufferedReader(new InputStreamReader(fs)).readLine();
				fs.close();

				// An empty file makes readLine return null, so trim throws NullPointerException,
				// which leaves initialize just as a mismatch does.
				if (pid != Integer.parseInt(fPid.trim())) {
					throw new Exception(
							"Process is running with ambigious process id");
				}

			}

			return;
		} else {
			synchronized (f) {

				System.out.println("Creating Directories");
				// A bare file name has no parent of its own: its directory is the working one.
				System.out.println(f.getAbsoluteFile().getParentFile().mkdirs());

				System.out.println(f.getAbsolutePath());
				// The FileOutputStream below truncates or creates the file whatever createNewFile
				// returns.
				f.createNewFile();

				FileOutputStream fos = new FileOutputStream(f);

				fos.write(String.valueOf(pid).getBytes());
				fos.close();

			}
		}

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// The hook reads the path from options again at shutdown rather than capturing f.
				File f = new File(options.get("pid").toString());
				f.delete();
			}
		});
	}

	/**
	 * With service name "demo" and node_id "n1", the node listens on demo.provision.n1,
	 * demo.unprovision.n1, demo.bind.n1 and demo.unbind.n1, and on demo.discover, whose subject
	 * has no node id.
	 */
	private class MBLifeCycleHandler implements MBusLifeCycleHandler {

		public void messagebusConnected() {

			logger.log(Level.INFO, "Connected to the Message Bus");
			logger.log(Level.INFO, "Subscribing to the Gateway messages");
			mBusClient.subscribe(getServiceName() + ".provision." + node_id,
					null, new MBusCallBack() {
						public void messageReceived(MessageContext ctx) {
							on_provision(ctx.getMessage(), ctx.getReply());
						}
					});

			mBusClient.subscribe(getServiceName() + ".unprovision." + node_id,
					null, new MBusCallBack() {
						public void messageReceived(MessageContext ctx) {
							on_unprovision(ctx.getMessage(), ctx.getReply());
						}
					});

			mBusClient.subscribe(getServiceName() + ".bind." + node_id, null,
					new MBusCallBack() {
						public void messageReceived(MessageContext ctx) {
							on_bind(ctx.getMessage(), ctx.getReply());
						}
					});

			mBusClient.subscribe(getServiceName() + ".unbind." + node_id, null,
					new MBusCallBack() {
						public void messageReceived(MessageContext ctx) {
							on_unbind(ctx.getMessage(), ctx.getReply());
						}
					});

			mBusClient.subscribe(getServiceName() + ".discover", null,
					new MBusCallBack() {
						public void messageReceived(MessageContext ctx) {
							System.out.println("received discover request");
							on_discover(ctx.getReply());
						}
					});

		}

		public void mBusErrorOccured(String error) {
			logger.log(Level.SEVERE, error);
		}

		/**
		 * Losing the bus is treated as fatal, with exit status 2.
		 */
		public void mBusDisconnected() {
			System.out.println("Unable to connect to message bus==> "
					+ mBusClient.getInfo());
			logger.log(Level.SEVERE, "Unable to connect to message bus==> "
					+ mBusClient.getInfo());
			System.exit(2);

		}

	}

	private FileInputStream getDefaultConfigStream() throws URISyntaxException,
			FileNotFoundException {
		FileInputStream node_stream = null;
		StringBuilder sb = new StringBuilder();
		if (System.getenv("CLOUD_FOUNDRY_CONFIG_PATH") != null) {
			System.out.println("Environment Variable is found and the value is "
					+ System.getenv("CLOUD_FOUNDRY_CONFIG_PATH"));
			node_stream = new FileInputStream(sb.append(
					System.getenv("CLOUD_FOUNDRY_CONFIG_PATH")).append(
					File.separator).append(getDefaultConfigFileName())
					.toString());
		} else {

			String folder = "config";
			String up_folder = "..";
			sb.append(new File(getClass().getProtectionDomain().getCodeSource()
					.getLocation().toURI()).getAbsolutePath());
			if (sb.toString().endsWith(".jar")) {
				sb = new StringBuilder(new File(sb.toString()).getParent());
			}

			// Keeps the base directory, since the appends below change sb in place.
			String tmp = sb.toString();

			try {

				node_stream = new FileInputStream(sb.append(File.separator)
						.append(folder).append(File.separator)
						.append(getDefaultConfigFileName()).toString());
			} catch (FileNotFoundException ex) {
				sb.delete(0, sb.toString().length());
				node_stream = new FileInputStream(sb.append(tmp)
						.append(File.separator).append(up_folder)
						.append(File.separator).append(folder)
						.append(File.separator)
						.append(getDefaultConfigFileName()).toString());
			}
		}

		return node_stream;
	}

	/**
	 * The request carries "plan" and optional "credentials". The credentials returned by
	 * provision, with node_id added, are stored and then sent back. The assert runs only when
	 * assertions are enabled, so a missing plan otherwise fails at toString and yields an error
	 * reply.
	 */
	private void on_provision(String msg, String reply) {
		try {
			ProvisionedService prov_service = new ProvisionedService();
			Map<String, Object> prov_request = jsonMapper
					.readValue(msg, Map.class);
			Map<String, Object> prov_response = new HashMap<String, Object>();

			assert prov_request.get("plan") != null;

			HashMap<String, Object> credential = provision(prov_request.get(
					"plan").toString(), (HashMap<String, String>) prov_request
					.get("credentials"));

			credential.put("node_id", this.node_id);
			prov_response.put("credentials", credential);

			logger.log(Level.INFO, "Successfully provisioned Service " + credential.get("name"));
			
			// provision must return a "name" entry; otherwise this throws after provision has
			// already run, and the caller receives an error reply.
			prov_service.setName(credential.get("name").toString());
			prov_service.setServiceType(getServiceName());
			// Encoded before "success" is added, so the stored JSON holds only the credentials.
			prov_service.setProv_info(encodeJson(prov_response));
			prov_service.setPlan(prov_request.get("plan").toString());

			// The store is written before the in-memory list and before the reply, so a store
			// failure produces an error reply and leaves the list unchanged.
			this.psdao.addProvisionedService(prov_service);
			this.provisions.add(prov_service);
			prov_response.put("success", true);
			mBusClient.publish(reply, encodeJson(prov_response));

		} catch (Exception e) {
			mBusClient.publish(reply, translateException(e));
		}

	}

	/**
	 * Logs the stack trace and returns {"success": false, "error": ...}; if encoding fails it
	 * returns null, and callers publish that null.
	 */
	private String translateException(Exception e) {

		try {
			StringWriter wr = new StringWriter();
			e.printStackTrace(new PrintWriter(wr));
			logger.log(Level.SEVERE, wr.toString());
			HashMap<String, Object> error = new HashMap<String, Object>();
			error.put("success", false);
			error.put("error", NodeError.create(e));
			return encodeJson(error);
		} catch (Exception ee) {

		}

		return null;
	}

	private String encodeJson(Object obj) throws JsonGenerationException,
			JsonMappingException, IOException {
		StringWriter wr = new StringWriter();
		this.jsonMapper.writeValue(wr, obj);
		return wr.toString();

	}

	/**
	 * un_provision's boolean becomes the reply's success value. The reply goes out before the
	 * local record is deleted, so a later store failure publishes a second, error reply to the
	 * same subject.
	 */
	private void on_unprovision(String msg, String reply) {
		try {
			
			Map<String, Object> unprov_request = jsonMapper
					.readValue(msg, Map.class);
			Map<String, Object> unprov_response = new HashMap<String, Object>();

			assert unprov_request.get("name") != null
					&& unprov_request.get("bindings") != null;
			unprov_response.put("success", un_provision(unprov_request.get(
					"name").toString(),
					(ArrayList<Object>) unprov_request.get("bindings")));

			mBusClient.publish(reply, encodeJson(unprov_response));

			logger.log(Level.INFO, encodeJson(unprov_response));
			
			// Only the name is set on the object handed to the DAO for deletion.
			ProvisionedService service = new ProvisionedService();
			service.setName(unprov_request.get("name").toString());
			
			psdao.deleteProvisionedService(service);
			// The list is reloaded from the store instead of having one entry removed.
			this.provisions = psdao.getProvisionedServices(getServiceName());
			

		} catch (Exception e) {
			mBusClient.publish(reply, translateException(e));
		}

	}

	/**
	 * "name" is passed to bind as its key; absent bind_opts or credentials arrive as null.
	 */
	private void on_bind(String msg, String reply) {
		try {
			Map<String, Object> bind_request = jsonMapper
					.readValue(msg, Map.class);
			Map<String, Object> bind_response = new HashMap<String, Object>();
			assert bind_request.get("name") != null;

			bind_response.put(
					"credentials",
					bind(bind_request.get("name").toString(),
							(HashMap<String, String>) bind_request
									.get("bind_opts"),
							(HashMap<String, String>) bind_request
									.get("credentials")));

			bind_response.put("success", true);
			mBusClient.publish(reply, encodeJson(bind_response));

		} catch (Exception e) {

			mBusClient.publish(reply, translateException(e));
		}

	}

	private void on_unbind(String msg, String reply) {
		try {
			Map<String, Object> unbind_request = jsonMapper
					.readValue(msg, Map.class);
			Map<String, Object> unbind_response = new HashMap<String, Object>();
			assert unbind_request.get("credentials") != null;

			// un_bind's boolean is sent back unchanged as the success value.
			unbind_response.put(
					"success",
					un_bind((HashMap<String, Object>) unbind_request
							.get("credentials")));

			mBusClient.publish(reply, encodeJson(unbind_response));

		} catch (Exception e) {
			mBusClient.publish(reply, translateException(e));
		}

	}

	private void on_discover(String reply) {
		send_node_announcement(reply);

	}

	protected void logException(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		logger.log(Level.SEVERE, writer.toString());

	}

	/**
	 * Once true it stays true, so isNodeReady stops being called after its first true result.
	 */
	private boolean is_ready = false;

	/**
	 * Called from the timer thread and from discover callbacks; a null reply broadcasts on
	 * <service>.announce, while a reply subject answers only that requester.
	 */
	private void send_node_announcement(String reply) {

		if (!is_ready)
			is_ready = isNodeReady();

		if (!is_ready) {
			logger.log(Level.WARNING, "Not ready to send node announcement");
			return;
		}

		HashMap<String, Object> announcement = getAnnouncement();

		// Overwrites any "id" the subclass put in the announcement.
		announcement.put("id", this.node_id);

		try {

			String msg = encodeJson(announcement);

			if (reply == null) {

				logger.log(Level.INFO, "Sending announcement to everybody");
				mBusClient.publish(getServiceName() + ".announce", msg);

			} else {
				mBusClient.publish(reply, msg);
				logger.log(Level.INFO, "Sending announcement to " + reply);
			}

		} catch (Exception e) {
			logException(e);
		}
	}

	protected String getDefaultConfigFileName() {
		return this.getServiceName() + "_node.yml";
	}

	public String getHostIP() {
		String sysip = "127.0.0.1";

		try {
			for (InetAddress addr : InetAddress.getAllByName(InetAddress
					.getLocalHost().getHostName())) {
				sysip = addr.getHostName();
				if (!addr.isLoopbackAddress()) {

					return sysip;
				}
			}

		} catch (UnknownHostException e) {

			e.printStackTrace();
		}

		return sysip;
	}

	protected abstract boolean isNodeReady();

	protected abstract String getServiceName();

	/**
	 * The returned map must be mutable, because "id" is put into it.
	 */
	protected abstract HashMap<String, Object> getAnnouncement();

	protected abstract HashMap<String, Object> bind(String key,
			HashMap<String, String> bind_opts,
			HashMap<String, String> credentials) throws Exception;

	/**
	 * The result must include "name"; node_id is added to it before it is stored and returned.
	 */
	protected abstract HashMap<String, Object> provision(String plan,
			HashMap<String, String> credentials) throws Exception;

	/**
	 * The result becomes the success value of the unprovision reply.
	 */
	protected abstract boolean un_provision(String service_id,
			ArrayList<Object> bindings) throws Exception;

	protected abstract boolean un_bind(HashMap<String, Object> credentials)
			throws Exception;

}
