/*
 * Base for components that load a YAML configuration and build the cloud and platform adapters
 * from it. initialize must run first: it sets the logger, reads the given stream or a default
 * file, guards the pid file, and picks both adapters by names in the configuration. Each adapter
 * receives the whole options map. Subclasses supply the default file name and use the options and
 * adapters afterwards.
 */
package com.sap.jpaas.clouddirector;

import com.sap.jpaas.clouddirector.cloud.CloudManager;
import com.sap.jpaas.clouddirector.cloud.adapter.ICloudAdapter;
import com.sap.jpaas.clouddirector.platform.PlatformManager;
import com.sap.jpaas.clouddirector.platform.adapter.PlatformAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public abstract class JComponent {

	/**
	 * Null until initialize has loaded the YAML; subclasses read it only after calling
	 * super.initialize.
	 */
	protected HashMap<String, Object> options;
	protected Logger logger;
	protected int pid;
	private ICloudAdapter iCloudAdapter;
	private PlatformAdapter platformAdapter;

	public void initialize(FileInputStream stream) throws Exception {

		logger = Logger.getLogger(this.getClass().getName());

		logger.log(Level.INFO, "Reading the configuration...");
		if (stream == null) {
			stream = getDefaultConfigStream();
		}

		Yaml yaml = new Yaml();
		// The YAML's top level must be a mapping for this cast to hold. Keys such as cloud_name,
		// provider_uri, platform_name and pid are read from it below.
		options = (HashMap<String, Object>) yaml.load(stream);
		stream.close();
		setupPidFile();
		
		//Load Cloud Adapter
		iCloudAdapter = CloudManager.getCloudAdapter(options.get("cloud_name").toString(), options.get("provider_uri").toString());
		iCloudAdapter.setOptions(options);
		
		//Load Platform Adapter
		platformAdapter = PlatformManager.getPlatformAdapter(options.get("platform_name").toString());
		platformAdapter.setOptions(options);
		
	}

	/**
	 * The path comes from the pid option and the number from the command line. If the file exists
	 * and its first line holds a different number, this throws and stops initialization. A new
	 * file gets this pid plus a shutdown hook that deletes it on exit, so only the process that
	 * wrote the file removes it.
	 */
	private void setupPidFile() throws Exception {
		File f = new File(options.get("pid").toString());
		if (f.exists()) {
			synchronized (f) {
				FileInputStream fs = new FileInputStream(f);
				BufferedReader br = new BufferedReader(new InputStreamReader(fs));
				String fPid = br.readLine();
				fs.close();
				if (pid != Integer.parseInt(fPid.trim())) {
					throw new Exception(
							"Process is running with ambigious process id");
				}
			}
		} else {
			synchronized (f) {
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(String.valueOf(pid).getBytes());
				fos.close();
			}

			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					File f = new File(options.get("pid").toString());
					f.delete();
				}
			});
		}
	}

	/**
	 * Looks first in the directory named by CLOUD_FOUNDRY_CONFIG_PATH. Otherwise it starts from
	 * where the classes were loaded, using a jar's directory instead of the jar itself, and tries
	 * config/name there, then ../config/name. For /app/lib/cd.jar that gives
	 * /app/lib/config/cloud_director.yml, then /app/lib/../config/cloud_director.yml. If the last
	 * path tried is missing, FileNotFoundException is thrown.
	 */
	private FileInputStream getDefaultConfigStream() throws URISyntaxException,
			FileNotFoundException {
		FileInputStream configStream = null;
		StringBuilder sb = new StringBuilder();
		if (System.getenv("CLOUD_FOUNDRY_CONFIG_PATH") != null) {
			System.out.println("Environment Variable is found and the value is "
					+ System.getenv("CLOUD_FOUNDRY_CONFIG_PATH"));
			configStream = new FileInputStream(sb
					.append(System.getenv("CLOUD_FOUNDRY_CONFIG_PATH"))
					.append(File.separator).append(getDefaultConfig()).toString());

		}
		else {
			String config = "config";
			String parent = "..";
			sb.append((new File(getClass().getProtectionDomain()
					.getCodeSource().getLocation().toURI()))
					.getAbsolutePath());
			if (sb.toString().endsWith(".jar")) {
				sb = new StringBuilder(new File(sb.toString()).getParent());
			}
			// tmp keeps the base directory so the fallback can rebuild the path after the first
			// attempt has appended to sb.
			String tmp=sb.toString();
			try {
				configStream = new FileInputStream(sb.append(File.separator)
						.append(config).append(File.separator)
						.append(getDefaultConfig()).toString());
			} catch (FileNotFoundException ex) {

				sb.delete(0, sb.toString().length());
				configStream = new FileInputStream(sb.append(tmp)
						.append(File.separator).append(parent)
						.append(File.separator).append(config)
						.append(File.separator).append(getDefaultConfig()).toString());
				
			}
		}
		return configStream;
	}

	protected abstract String getDefaultConfig();
	public ICloudAdapter getIaasAdapter() {
		return iCloudAdapter;
	}
	
	public PlatformAdapter getPlatformAdapter() {
		return platformAdapter;
	}
	

	/**
	 * Writes the full stack trace as one SEVERE record. logger is set only by initialize, so calls
	 * must come after that starts.
	 */
	public void logException(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		logger.log(Level.SEVERE, writer.toString());

	}

}
