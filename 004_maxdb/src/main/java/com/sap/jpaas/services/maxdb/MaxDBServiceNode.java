package com.sap.jpaas.services.maxdb;

import com.sap.dbtech.powertoys.DBM;
import com.sap.dbtech.rte.comm.RTEException;
import com.sap.jpaas.servicenode.JServiceNode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class MaxDBServiceNode extends JServiceNode {
	private static char[] charset = new char[38];
	private final double page_size_mb = 0.0078125;
	static {
		for (int i = 0; i < 10; i++) {
			charset[i] = (char) ('0' + i);
		}
		for (int i = 10; i < 36; i++) {
			charset[i] = (char) ('a' + i - 10);
		}
		charset[36] = '$';
		charset[37] = '@';
	}

	/*
	 * The users for maxDB creation.
	 */
	private String sysdbaUser;
	private String sysdbaPassword;
	private String dbmUser;
	private String dbmPassword;
	private String osUser;
	private String osPassword;

	/* Specific Configuration for maxDB */
	private String local_ip;
	private int max_usertasks;
	private int max_db_size;
	private int max_log_size;
	private int available_storage;

	private HashMap<String, Object> maxdb_data = new HashMap<String, Object>();

	/*
	 * This method reads command line args and initializes the maxdb service
	 * node, after which the node will start listening to all commands and
	 * process them.
	 */
	public static void main(String[] args) {
		Options opts = new Options();
		FileInputStream configStream = null;

		System.out.println("Starting Maxdb Node");

		opts.addOption("c", "config", true, "Config File Location");
		opts.addOption("pid", "pid", true, "Process Id");

		opts.getOption("pid").setRequired(true);
		opts.getOption("config").setRequired(true);

		System.out.println(System.getProperty("user.dir"));
		CommandLine cli = null;
		CommandLineParser parser = new PosixParser();
		try {
			cli = parser.parse(opts, args);

			if (cli.hasOption("pid") == false
					|| cli.getOptionValue("pid") == null
					|| cli.getOptionValue("pid").equals("")) {
				renderHelp(opts);
				return;
			}
			try {
				if (cli.hasOption("config")) {
					configStream = new FileInputStream(
							cli.getOptionValue("config"));
				}
			} catch (FileNotFoundException ex) {
				renderHelp(opts);
				return;
			}
		} catch (ParseException e) {
			renderHelp(opts);
			return;
		}

		MaxDBServiceNode node = new MaxDBServiceNode(Integer.parseInt(cli
				.getOptionValue("pid")));
		try {
			node.initialize(configStream);
		} catch (Exception e) {
			node.logException(e);
			renderHelp(opts);
			System.exit(2);
		}
	}

	public MaxDBServiceNode(int pid) {
		System.out.println(String.format("The process id is %s", pid));
		super.pid = pid;
	}

	/*
	 * Load the initial configuration of the service node, with necessary config
	 * for the MaxDB node.
	 */
	@Override
	public void initialize(FileInputStream stream) throws Exception,
			URISyntaxException {
		super.initialize(stream);
		available_storage = Integer.parseInt(this.options.get(
				"available_storage").toString());
		maxdb_data = (HashMap<String, Object>) options.get("maxdb");
		sysdbaUser = maxdb_data.get("sysdbauser").toString();
		sysdbaPassword = maxdb_data.get("sysdbapassword").toString();
		dbmUser = maxdb_data.get("dbmuser").toString();
		dbmPassword = maxdb_data.get("dbmpassword").toString();
		osUser = maxdb_data.get("osuser").toString();
		osPassword = maxdb_data.get("ospassword").toString();
		local_ip = options.get("ip_route").toString();
		max_usertasks = Integer.parseInt(this.options.get("max_user_conns")
				.toString());
		max_db_size = Integer.parseInt(this.options.get("max_db_size")
				.toString());
		max_log_size = Integer.parseInt(this.options.get("max_log_size")
				.toString());
	}

	/*
	 * Renders the help options for the command line to format or show on Errors
	 */
	private static void renderHelp(Options opts) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("Service Gateway", opts);
	}

	/*
	 * Returns the service name on the basis of which the announcement is made
	 * to the gateway node
	 */
	@Override
	protected String getServiceName() {
		return "MaxaaS";
	}

	/*
	 * Checks if the DB server can be reached and the JDBC driver is available.
	 */
	@Override
	protected boolean isNodeReady() {
		DBM session = null;
		boolean isReady = false;
		try {
			session = DBM.dbDBM(null, "");
			System.out.println(session.cmd("db_enum"));
			session.release();
			Class.forName("com.sap.dbtech.jdbc.DriverSapDB");
			isReady = true;
		} catch (Exception e) {
			isReady = false;
			releaseSession(session);
		}
		return isReady;
	}

	/*
	 * Returns the data to be announced to the gateway, i.e. the storage still
	 * available on this node
	 */
	@Override
	protected HashMap<String, Object> getAnnouncement() {
		HashMap<String, Object> announcement = new HashMap<String, Object>();
		synchronized (provisions) {
			announcement.put("available_storage", available_storage
					- (provisions.size() * max_db_size));
		}
		return announcement;
	}

	/*
	 * The main method to process the binding to a service instance, which
	 * creates a database user for it
	 */
	@Override
	protected HashMap<String, Object> bind(String name,
			HashMap<String, String> bind_opts,
			HashMap<String, String> credentials) throws Exception {
		String user;
		String password;
		if (credentials != null && credentials.keySet().size() > 0) {
			user = credentials.get("user");
			password = credentials.get("password");
		} else {
			user = "u" + getCredential(16);
			password = "p" + getCredential(8);
		}

		if (!createDBUser(name, user, password))
			throw new Exception("Can't create user " + user + " in database " + name);
		return prepareCredentials(name, user, password);
	}

	/*
	 * The main method to process the provision request for a MaxDB instance
	 * creation
	 */
	@Override
	protected HashMap<String, Object> provision(String plan,
			HashMap<String, String> credentials) throws Exception {
		String name;
		String user;
		String password;
		if (credentials != null && credentials.keySet().size() > 0) {
			name = credentials.get("name");
			user = credentials.get("user");
			password = credentials.get("password");
		} else {
			name = "d" + getCredential(7);
			user = "u" + getCredential(16);
			password = "p" + getCredential(8);
		}

		if (!createDatabase(name))
			throw new Exception("Can't create database " + name);
		if (!createDBUser(name, user, password))
			throw new Exception("Can't create user " + user + " in database " + name);
		return prepareCredentials(name, user, password);
	}

	/*
	 * The method to process unbinding request from gateway, where the
	 * database user is dropped
	 */
	@Override
	protected boolean un_bind(HashMap<String, Object> credentials)
			throws Exception {
		if (credentials == null || credentials.keySet().size() == 0)
			return false;
		else
			return dropDBUser(credentials.get("name").toString(), credentials
					.get("user").toString());
	}

	/*
	 * The method to process the delete request for a MaxDB instance
	 */
	@Override
	protected boolean un_provision(String name, ArrayList<Object> bindings)
			throws Exception {
		return dropDataBase(name);
	}

	/** Create a Database */
	public boolean createDatabase(String name) {
		DBM session = null;
		boolean created = false;
		try {
			session = DBM.dbDBM(null, "");
			System.out.println(session.cmd(String.format(
					"db_create  %s %s,%s %s,%s", name, dbmUser, dbmPassword,
					osUser, osPassword)));
			session.release();

			session = DBM.dbDBM("localhost", name);
			session.cmd(String.format("user_logon %s,%s", dbmUser, dbmPassword));
			session.cmd("param_startsession");
			session.cmd("param_init");

			session.cmd(String.format("param_put MAXUSERTASKS %s",
					max_usertasks));

			session.cmd("param_checkall");
			session.cmd("param_commitsession");
			// Volume sizes are whole pages.
			session.cmd(String.format("param_addvolume 1 LOG LOG_001 F %d",
					(int) (max_log_size / page_size_mb)));
			session.cmd(String.format("param_addvolume 1 DATA DAT_001 F %d",
					(int) (max_db_size / page_size_mb)));

			session.cmd("db_admin -f");

			session.cmd(String.format("db_activate %s,%s", sysdbaUser,
					sysdbaPassword));

			// Loading the system tables to enable command line option for
			// database startup
			session.cmd("load_systab");
			session.release();

			Connection connection = getConnection(name);
			assert (connection != null);
			Statement statement = connection.createStatement();
			try {
				statement.execute("create usergroup cf_usergroup resource");
			} finally {
				statement.close();
				connection.close();
			}
			created = true;
		} catch (Exception e) {
			// TODO LOG
			e.printStackTrace();
			created = false;
			releaseSession(session);
		}
		return created;
	}

	/*
	 * Releases a DBM session that a failed command left open, if any.
	 */
	private static void releaseSession(DBM session) {
		try {
			if (session != null) {
				session.release();
			}
		} catch (RTEException e1) {
			// TODO LOG
			e1.printStackTrace();
		}
	}

	/*
	 * Drops the database instance in the DB server
	 */
	public boolean dropDataBase(String name) {
		DBM session = null;
		boolean dropped = false;
		try {
			session = DBM.dbDBM("localhost", name);
			session.cmd(String.format("user_logon %s,%s", dbmUser, dbmPassword));
			session.cmd("db_stop");
			session.cmd("db_drop");
			session.release();
			dropped = true;
		} catch (Exception e) {
			// TODO LOG .
			e.printStackTrace();
			dropped = false;
			releaseSession(session);
		}
		return dropped;
	}

	/*
	 * Global method to create a connection based on which all DB operations are
	 * performed.
	 */
	private Connection getConnection(String name) {
		String url = "jdbc:sapdb://localhost/" + name;
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(url, sysdbaUser,
					sysdbaPassword);
		} catch (SQLException e) {
			// TODO LOG
			e.printStackTrace();
		}
		return connection;
	}

	/*
	 * Method to create a user under a specific instance; an existing user gets
	 * the new password and is enabled again.
	 */
	private boolean createDBUser(String name, String user, String password) {
		boolean created = false;
		if (!isCredentialToken(user) || !isCredentialToken(password)) {
			return false;
		}
		try {
			Connection connection = this.getConnection(name);
			Statement stmt = connection.createStatement();
			try {
				stmt.execute("create user " + user + " password " + password
						+ " usergroup cf_usergroup");
				created = true;
			} catch (SQLException sqlex) {
				stmt.execute("alter password " + user + " " + password);
				stmt.execute("alter user " + user + " ENABLE CONNECT");
				created = true;
			} finally {
				stmt.close();
				connection.close();
			}
		} catch (Exception ex) {
			// TODO LOG ex
			ex.printStackTrace();
			created = false;
		}

		return created;
	}

	/*
	 * Method to drop a database user
	 */
	private boolean dropDBUser(String name, String username) {
		boolean dropped = false;
		if (!isCredentialToken(username)) {
			return false;
		}
		try {
			Connection connection = this.getConnection(name);
			Statement stmt = connection.createStatement();
			try {
				stmt.execute("drop user " + username);
				dropped = true;
			} catch (SQLException sqlex) {
				dropped = false;
			} finally {
				stmt.close();
				connection.close();
			}
		} catch (Exception ex) {
			// TODO LOG ex
			ex.printStackTrace();
			dropped = false;
		}

		return dropped;
	}

	/*
	 * This method is constructor to the creds hash used for communication of
	 * with the gateway
	 */
	public HashMap<String, Object> prepareCredentials(String name, String user,
			String password) {
		HashMap<String, Object> credentials = new HashMap<String, Object>();
		credentials.put("name", name);
		credentials.put("hostname", super.getHostIP());
		credentials.put("host", local_ip == null ? super.getHostIP() : local_ip);
		credentials.put("port", maxdb_data.get("port"));
		credentials.put("user", user);
		credentials.put("username", user);
		credentials.put("password", password);
		return credentials;
	}

	/*
	 * Checks that a user name or password consists only of the characters
	 * used for generated credentials (letters in either case allowed)
	 */
	private static boolean isCredentialToken(String value) {
		if (value == null || value.length() == 0)
			return false;
		String allowed = new String(charset);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (!(c >= 'A' && c <= 'Z') && allowed.indexOf(c) < 0)
				return false;
		}
		return true;
	}

	/*
	 * Returns a user/password based on the length
	 */
	private String getCredential(int length) {
		Random random = new SecureRandom();
		if (length <= 0)
			length = 10;
		char[] cred = new char[length];
		for (int i = 0; i < cred.length; i++) {
			cred[i] = charset[random.nextInt(charset.length)];
		}
		return new String(cred);
	}

	/*
	 * Returns the default config file name on missing configuration file
	 * 
	 * @see
	 * com.sap.jpaas.servicenode.JServiceNode#getDefaultConfigFileName()
	 */
	@Override
	protected String getDefaultConfigFileName() {
		return "maxdb_node.yml";
	}
}
