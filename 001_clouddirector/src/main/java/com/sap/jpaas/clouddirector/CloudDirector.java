/*
 * Command-line entry point that parses a required pid and config path and then initializes the
 * director. initialize loads the base configuration, starts the platform's monitoring agent,
 * schedules the scaling and instance-collection timers, and builds a LandscapeManager. The latency
 * check runs on one timer with a configured delay and period. The other timer starts at once and,
 * every two minutes, stops each instance the platform reports for shutdown. Any failure during
 * initialization ends the process with exit status 2.
 */
package com.sap.jpaas.clouddirector;

import com.sap.jpaas.clouddirector.cloud.LandscapeManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public class CloudDirector extends JComponent {

	/**
	 * Two minutes in milliseconds, the period of the shutdown sweep.
	 */
	private static final int DEA_COLLECT_INTERVAL = 120000;
	private int autoscaling_interval;
	private int autoscaling_delay;
	private AutoScalingEngine asEngine;
	private Timer as_t = new Timer();
	private Timer dea_t = new Timer();
	
	/**
	 * The parsed pid goes into the inherited field, which setupPidFile either compares with the
	 * pid file or writes into it.
	 */
	public CloudDirector(CommandLine cli) {
		pid = Integer.parseInt(cli.getOptionValue("pid"));
	}

	public static void main(String[] args) {
		Options opts = new Options();
		FileInputStream configStream = null;
		opts.addOption("c", "config", true, "Config File Location");
		opts.addOption("pid", "pid", true, "Process Id");

		// Because both options are required, parse throws ParseException when either is absent,
		// and that path prints help and returns.
		opts.getOption("pid").setRequired(true);
		opts.getOption("config").setRequired(true);

		System.out.println(System.getProperty("user.dir"));

		CommandLine cli = null;
		CommandLineParser parser = new PosixParser();
		try {
			// parse the command line arguments
			cli = parser.parse(opts, args);
			if (!cli.hasOption("pid")
					|| cli.getOptionValue("pid") == null
					|| cli.getOptionValue("pid").equals("")) {
				renderHelp(opts);
				return;
			} else {
				try {
					if (cli.hasOption("config")) {
						// The stream opened here is read and closed by JComponent.initialize. A
						// missing file shows help instead of starting.
						configStream = new FileInputStream(
								cli.getOptionValue("config"));
					}
				} catch (FileNotFoundException ex) {
					renderHelp(opts);
					return;
				}
			}
		}

		catch (ParseException e) {

			renderHelp(opts);
			return;
		}

		CloudDirector cd = new CloudDirector(cli);
		try {
			cd.initialize(configStream);
		} catch (Exception e) {
			System.out.println("Problem in initialization");
			System.exit(2);
		}
	}

	private void startScalingAgent() {
		try {
			// options is filled by JComponent.initialize, so this must run after super.initialize.
			// Both options are in seconds; they are kept in milliseconds.
			autoscaling_interval = Integer.parseInt(options.get("autoscaling_interval_sec").toString()) * 1000;
			autoscaling_delay = Integer.parseInt(options.get("autoscaling_delay_sec").toString()) * 1000;
			asEngine = new AutoScalingEngine(getPlatformAdapter(), getIaasAdapter(), options);
			// Each run passes the period as the window length, so consecutive checks cover
			// back-to-back windows.
			as_t.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						asEngine.checkUserMetrics(autoscaling_interval);
					} catch (JsonGenerationException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		}, autoscaling_delay, autoscaling_interval);
		
		dea_t.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				shutDownInstances();
			}
		}, 0, DEA_COLLECT_INTERVAL);

		} catch(Exception e) {
			logException(e);
		}
	}

	@Override
	public void initialize(FileInputStream configStream) throws Exception {
		try {
			super.initialize(configStream);
			getPlatformAdapter().startMonitoringAgent();
			startScalingAgent();
			@SuppressWarnings("unused")
			LandscapeManager landscapeManager = new LandscapeManager(options,
					this);
		} catch (Exception e) {
			// Logged here and thrown on, so that main ends the process.
			logException(e);
			throw e;
		}

	}

	private static void renderHelp(Options opts) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("Service Gateway", opts);
		return;

	}

	@Override
	protected String getDefaultConfig() {
		return "cloud_director.yml";
	}
	
	/**
	 * An empty list does nothing; each id is stopped through the cloud adapter in list order.
	 */
	private void shutDownInstances() {
		List<String> ids = getPlatformAdapter().getShutDownIds();
		for(String id : ids) {
			getIaasAdapter().stopInstance(id);
		}
	}

}
