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

/**
 * Base class for a service node: subclasses supply the service name, readiness, announcement and
 * the provision/bind handlers, and initialize() wires them to the message bus.
 */
public abstract class JServiceNode {
	
	/**
	 * Configuration options map for this service node
	 */
	protected HashMap<String, Object> options;
	
	/**
	 * Logger associated with this class
	 */
	protected Logger logger;
	
	/**
	 * Message bus URL
	 */
	private String mbus;
	
	/**
	 * Location of local database file
	 */
	private String local_db;
	
	/**
	 * Identifier of this node
	 */
	protected String  node_id;
	
	/**
	 * Java Message bus client instance
	 */
	private JNatsClient  mBusClient;
	
	/**
	 * Json Object CODEC(Encoder/Decoder) for communicating with message bus
	 */
	private ObjectMapper jsonMapper;
	
	/**
	 * A Data Access Object to access the local database
	 */
	private ProvisionedServiceDAO  psdao;

	/**
	 * Provisions of this Node
	 */
	protected List<ProvisionedService> provisions;
	
	/**
	 * Pid of the current process
	 */
	protected int pid;
	
	/**
	 * Reads the configuration, connects to the message bus and starts the announcer
	 * @param configFile configuration stream, or null for the default configuration file
	 * @throws Exception
	 * @throws URISyntaxException
	 */
	public void initialize(FileInputStream configFile) throws Exception,URISyntaxException {
		logger   = Logger.getLogger(this.getClass().getName());
		jsonMapper = new ObjectMapper();
		
		//Reading Configuration
		logger.log(Level.INFO, "Reading the configuration...");
				
        FileInputStream is = configFile != null ? configFile : getDefaultConfigStream() ;
					
        Yaml yaml = new Yaml();
        // The configuration must hold mbus, node_id, local_db and pid; a missing key fails here or
        // in setupPidFile with a NullPointerException.
        options  = (HashMap<String, Object>)yaml.load(is);
        is.close();
		mbus     = options.get("mbus").toString();
		node_id  = options.get("node_id").toString();	
		local_db = options.get("local_db").toString();
		psdao    = new ProvisionedServiceDAO(local_db); //Dao initialization
		
		// Runs before the bus connection is created, so a conflicting pid file stops startup
		// before any subscription exists.
		setupPidFile();
		
		//@formatter:off
		/*******************************************************************
		 *           Constructing the Bootstrapping Objects                
		 *******************************************************************/
		//@formatter:on
		provisions = psdao.getProvisionedServices(this.getServiceName()); //Reading Provisions from local database
	    try {
			URI mbusURI = URI.create(mbus); //Creating message bus connection
			HashMap<String, Object> mBusOptions = new HashMap<String,Object>();
			if (mbusURI.getUserInfo() != null ){
				mBusOptions.put("user",mbusURI.getUserInfo().split(":")[0]);
				mBusOptions.put("pass",mbusURI.getUserInfo().split(":")[1]);
			}
			mBusClient = new JNatsClient(mbusURI.getHost(),mbusURI.getPort(),mBusOptions,new MBLifeCycleHandler()); 
			
		} catch (Throwable e) {
			logException((Exception) e);
			System.exit(2);
		}
		
		// Daemon timer, so the heartbeat thread never keeps the JVM alive by itself.
		Timer timer = new Timer (true); // Cyclic Announcer
		timer.schedule(new TimerTask() {	
			@Override
			public void run() {
			  JServiceNode.this.send_node_announcement(null); // Send Heart Beat
			}
		}, 1000, 30000); //Start after 1 sec, repeat every 30 secs
		
	}
	
	/**
	 * If the pid file already exists, its first line must equal pid or initialization fails; in
	 * that case the method returns early and no shutdown hook is registered, so only a process
	 * that wrote the file deletes it on exit.
	 */
	private void setupPidFile() throws Exception {
		System.out.println(this.options.get("pid").toString());
		File f = new File(this.options.get("pid").toString());

		if (f.exists()){
			synchronized (f) {
				FileInputStream fs  = new FileInputStream(f);
				BufferedReader ps   = new BufferedReader(new InputStreamReader(fs));
				String fPid = ps.readLine();
				fs.close();
				if (this.pid != Integer.parseInt(fPid.trim()))
					   throw new Exception("Process is running with ambigious process id");
			}
			return;
		}else {
			synchronized (f) {
				System.out.println("Creating Directories");
				// A bare file name has no parent of its own: its directory is the working one.
				System.out.println(f.getAbsoluteFile().getParentFile().mkdirs());
				System.out.println(f.getAbsolutePath());
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(String.valueOf(this.pid).getBytes());
				fos.close();
			}
		}
		
		Runtime.getRuntime().addShutdownHook(new Thread(){
			@Override
			public void run() {
				// Rebuilt from options because the File from setupPidFile is local to that method.
				File f = new File(JServiceNode.this.options.get("pid").toString());
				f.delete();
			}
		});
	}

	private class MBLifeCycleHandler implements MBusLifeCycleHandler{

		/**
		 * Subscriptions are made on each connect callback rather than in initialize().
		 */
		public void messagebusConnected() {
			JServiceNode.this.logger.log(Level.INFO, "Connected to the Message Bus");	
			JServiceNode.this.logger.log(Level.INFO, "Subscribing to the Gateway messages");
			// Provision, unprovision, bind and unbind subjects end in node_id, so only this node
			// gets them; discover has no node suffix and reaches every node of the service.
			mBusClient.subscribe(JServiceNode.this.getServiceName()+".provision."+JServiceNode.this.node_id,null,new MBusCallBack(){
				@Override
				public void run() {
					MessageContext ctx = getContext();
					JServiceNode.this.on_provision(ctx.getMessage(), ctx.getReply());					
				}			
			});
			
			mBusClient.subscribe(JServiceNode.this.getServiceName()+".unprovision."+JServiceNode.this.node_id,null,new MBusCallBack(){
				@Override
				public void run() {
					MessageContext ctx = getContext();
					JServiceNode.this.on_unprovision(ctx.getMessage(), ctx.getReply());						
				}			
			});
			
			mBusClient.subscribe(JServiceNode.this.getServiceName()+".bind."+JServiceNode.this.node_id,null,new MBusCallBack(){
				@Override
				public void run() {
					MessageContext ctx = getContext();
					JServiceNode.this.on_bind(ctx.getMessage(), ctx.getReply());						
				}			
			});
			
			mBusClient.subscribe(JServiceNode.this.getServiceName()+".unbind."+JServiceNode.this.node_id,null,new MBusCallBack(){
				@Override
				public void run() {
					MessageContext ctx = getContext();
					JServiceNode.this.on_unbind(ctx.getMessage(), ctx.getReply());						
				}			
			});
			                                     
			mBusClient.subscribe(JServiceNode.this.getServiceName()+".discover",null,new MBusCallBack(){
				@Override
				public void run() {
					MessageContext ctx = getContext();
					JServiceNode.this.on_discover(ctx.getReply());						
				}			
			});
			
		}
		
		/**
		 * Errors are only logged; the node keeps running.
		 */
		public void mBusErrorOccured(String error) {
			JServiceNode.this.logger.log(Level.SEVERE, error); //log error to log file			
		}

		public void mBusDisconnected() {
			System.out.println("Unable to connect to message bus==> "+mBusClient.getInfo());
			JServiceNode.this.logger.log(Level.SEVERE,"Unable to connect to message bus==> "+mBusClient.getInfo());
			System.exit(2);
		}
		
	}
	
	private FileInputStream getDefaultConfigStream() throws URISyntaxException, FileNotFoundException {
		FileInputStream configStream = null;
		StringBuilder sb = new StringBuilder();
		String config = "config";
		String parent ="..";
		
		if (System.getenv("CLOUD_FOUNDRY_CONFIG_PATH")!= null ){//If script is from cloud foundry
			System.out.println("Environment Variable is found and the value is "+System.getenv("CLOUD_FOUNDRY_CONFIG_PATH"));
			sb.append(System.getenv("CLOUD_FOUNDRY_CONFIG_PATH"))
		      .append(File.separator)
			  .append(getDefaultConfigFileName());
	      configStream= new FileInputStream(sb.toString());	
		}else{
			sb.append(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath());
			// A jar location points at the file itself, so its parent directory is used instead.
			if (sb.toString().endsWith(".jar"))
			sb = new StringBuilder(new File(sb.toString()).getParent());
			// Kept so the fallback path can be rebuilt from the same base directory.
			String tmp = sb.toString();		
			try {
				configStream= new FileInputStream(sb
				 	  .append(File.separator) //path with script file now
					  .append(config)          //path with /config/
					  .append(File.separator)     //path with appended /
					  .append(getDefaultConfigFileName()).toString());
			}catch(FileNotFoundException ex){
				//fall back to the config directory of the parent directory
				sb.delete(0, sb.toString().length());
				configStream =  new FileInputStream(sb
						          .append(tmp)
						          .append(File.separator)
						          .append(parent)
						          .append(File.separator)
						          .append(config)
						          .append(File.separator)
						          .append(getDefaultConfigFileName()).toString());
			}
		}
		return configStream;		
	}
	
	private void on_provision(String msg,String reply) {
		try {
			ProvisionedService prov_service = new ProvisionedService();
			Map<String, Object> prov_request  = jsonMapper.readValue(msg,Map.class);
			Map<String, Object> prov_response = new HashMap<String,Object>();
			// assert runs only with assertions enabled; without them a missing plan fails at
			// toString() below and is answered as an error reply.
			assert prov_request.get("plan") != null;
			HashMap<String, Object> credential = provision(prov_request.get("plan").toString(),(HashMap<String,String>)prov_request.get("credentials"));
			credential.put("node_id", node_id);
			prov_response.put("credentials",credential);
			logger.log(Level.INFO,"Successfully provisioned Service "+credential.get("name")+" for plan "+prov_request.get("plan")); //Log Success			
			prov_service.setName(credential.get("name").toString());
			prov_service.setServiceType(this.getServiceName());
			prov_service.setProv_info(encodeJson(prov_response));
			prov_service.setPlan(prov_request.get("plan").toString());
			// Stored before being added to the in-memory list, so a failed insert leaves the list
			// unchanged.
			psdao.addProvisionedService(prov_service); //Persisting this information
			provisions.add(prov_service);
			// success is added only after prov_info was encoded and stored, so the persisted
			// record holds just the credentials, never the success flag.
			prov_response.put("success", true);
		    mBusClient.publish(reply, encodeJson(prov_response));
		} catch (Exception e) {
			mBusClient.publish(reply,translateException(e));
		}
	}
	
	private String translateException(Exception e) {
		try {
			StringWriter wr = new StringWriter();
			// The full stack trace goes to the log; the reply carries only NodeError.create(e).
			e.printStackTrace(new PrintWriter(wr));
			logger.log(Level.SEVERE,wr.toString());
			HashMap<String, Object> error = new HashMap<String,Object>();
			error.put("success", false);
			error.put("error", NodeError.create(e));
			return encodeJson(error);
		} catch (Exception ee) {
			// Returns null when even the error map cannot be encoded as JSON.
			return null;
		}
			
	}

	private String encodeJson(Object obj) throws JsonGenerationException, JsonMappingException, IOException {
		StringWriter wr = new StringWriter();
		jsonMapper.writeValue(wr, obj);
		return wr.toString();
	}

	private void on_unprovision(String msg, String reply) {
		try {
			Map<String, Object> unprov_request  = jsonMapper.readValue(msg,Map.class);
			Map<String, Object> unprov_response = new HashMap<String,Object>();
			assert unprov_request.get("name") != null &&  unprov_request.get("bindings") != null;
			unprov_response.put("success",un_provision(unprov_request.get("name").toString(),(ArrayList<Object>)unprov_request.get("bindings")));
			// The reply is published before the local record is deleted.
			mBusClient.publish(reply,encodeJson(unprov_response));
			logger.log(Level.INFO, encodeJson(unprov_response)); //Log Success
			ProvisionedService service = new ProvisionedService(); //Deleting this information 
			service.setName(unprov_request.get("name").toString());
			psdao.deleteProvisionedService(service);
			// Provisions are reloaded from the database rather than edited in memory, so the list
			// mirrors the stored rows after the delete.
			provisions = psdao.getProvisionedServices(this.getServiceName()); //Reading Provisions from local database	
		} catch (Exception e) {
			mBusClient.publish(reply,translateException(e));
		}		
	}

	private void on_bind(String msg, String reply) {
		try {
			Map<String, Object> bind_request  = jsonMapper.readValue(msg,Map.class);
			Map<String, Object> bind_response = new HashMap<String,Object>();
			assert bind_request.get("name") != null;
			bind_response.put("credentials",bind(bind_request.get("name").toString(),(HashMap<String,String>)bind_request.get("bind_opts"),(HashMap<String,String>)bind_request.get("credentials")));
			bind_response.put("success", true);
			mBusClient.publish(reply, encodeJson(bind_response));
		} catch (Exception e) {
			mBusClient.publish(reply,translateException(e));
		}		
	}

	private void on_unbind(String msg, String reply) {
		try {
			Map<String, Object> unbind_request  = jsonMapper.readValue(msg,Map.class);
			Map<String, Object> unbind_response = new HashMap<String,Object>();
			assert unbind_request.get("credentials") != null;
			unbind_response.put("success",un_bind((HashMap<String,Object>)unbind_request.get("credentials")));
			mBusClient.publish(reply, encodeJson(unbind_response));
		} catch (Exception e) {
			mBusClient.publish(reply,translateException(e));
		}		
	}
	
	private void on_discover(String reply){
		send_node_announcement(reply);
	}
	
	protected void logException(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		logger.log(Level.SEVERE,writer.toString());		
	}

	private boolean is_ready = false;
	
	private void send_node_announcement(String reply) {
		// Once isNodeReady() has returned true the result is kept, and it is not asked again for
		// later announcements.
		if (!is_ready) is_ready = isNodeReady();
		if (!is_ready) {
			logger.log(Level.WARNING,"Not ready to send node announcement");
			return;
		}
		HashMap<String,Object> announcement = getAnnouncement();
		// Set after getAnnouncement(), so any "id" the subclass supplies is replaced by node_id.
		announcement.put("id", this.node_id);
		try {
			String msg = encodeJson(announcement);
			// A null reply (the timer) broadcasts on "<service>.announce"; a discover request gets
			// the same payload on its own reply subject only.
			if (reply == null){
				logger.log(Level.INFO,"Sending announcement to everybody");
				mBusClient.publish(getServiceName()+".announce",msg);
			}
			else{
				mBusClient.publish(reply, msg);
				logger.log(Level.INFO,"Sending announcement to "+reply);
			}
		}catch (Exception e) {
			logException(e);
		}
		
	}
	

	/**
	 * For example, a service named "foo" reads "foo_node.yml".
	 */
	protected String getDefaultConfigFileName(){
		return getServiceName()+"_node"+".yml";
	}
	
	
	
	public String getHostIP(){
		String sysip="127.0.0.1";
		try {
			for (InetAddress addr:InetAddress.getAllByName(InetAddress.getLocalHost().getHostName())){
				// Assigned before the loopback check, so a loopback name stays as the result when
				// no other address follows.
				sysip = addr.getHostName();
				if(addr.isLoopbackAddress()) continue;
				break;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return sysip;
	}
	
	/*
	 * The following abstract methods are to be implemented by 
	 * child classes for processing MESSAGE BUS requests,refer JAVADOC for function details
	 * 
	 */
	
	/**
	 * Function to check if the node is ready to recieve service requests
	 * @return
	 */
	protected abstract boolean isNodeReady();
	
	/**
	 * returns a unique  and short name to identify this service
	 * @return
	 */
	protected abstract String getServiceName();
	
	/**
	 * Returns the information this node announces on the message bus
	 * @return
	 */
	protected abstract HashMap<String, Object> getAnnouncement();
	
	/**
	 * @param name      name of the provisioned service
	 * @param bindOpts  options during binding
	 * @param creds     one of the credential returned by provision function
	 * @return
	 * @throws Exception
	 */
	protected abstract HashMap<String, Object>    bind(String name,HashMap<String,String> bindOpts,HashMap<String,String> creds) throws Exception;
	
	/**
	 * Provisions a requested service
	 * @param plan      name of the plan, e.g simple, basic etc.
	 * @param opts      credentials given with the provision request
	 * @return credentials for this service, Important: should have fields name and node_id 
	 * @throws Exception
	 */
	protected abstract HashMap<String, Object>    provision(String plan,HashMap<String,String> opts) throws Exception;
	
	/**
	 * unprovisions the requested service, clients bound to this service get unbound too
	 * @param name   name of service to delete
	 * @param blist  list of credentials provision is still bound to
	 * @return
	 * @throws Exception
	 */
	protected abstract boolean  un_provision(String name,ArrayList<Object> blist) throws Exception;
	
	/**
	 * Unbinds the client
	 * @param creds credential that this service was bound to
	 * @return
	 * @throws Exception
	 */
	protected abstract boolean    un_bind(HashMap<String, Object> creds) throws Exception;
	
	
	
}
