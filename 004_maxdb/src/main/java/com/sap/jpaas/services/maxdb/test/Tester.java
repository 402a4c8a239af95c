/*
 * Exercises the MaxDB provisioning steps as a standalone program: main checks that the DBM server
 * and JDBC driver respond, drops one database, provisions a new one with generated credentials and
 * prints the result as JSON, then prints some MD5 digests and creates another database. provision
 * and bind both end in createDBUser, which needs the cf_usergroup group that createDatabase makes,
 * while un_bind and un_provision undo them through dropDBUser and dropDataBase. JDBC work logs on
 * with the sysdba fields and DBM sessions with the dbm fields. Generated credentials and the input
 * check share the static charset table.
 */
package com.sap.jpaas.services.maxdb.test;

import com.sap.dbtech.powertoys.DBM;
import com.sap.dbtech.rte.comm.RTEException;

import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Random;

import org.codehaus.jackson.map.ObjectMapper;

public class Tester {

	/**
	 * Fills length slots with characters picked uniformly from charset via SecureRandom; zero or
	 * negative falls back to 10. With 39 characters and length 7 there are 39^7 possible results.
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

	public static void main(String args[]) throws Exception {
		Tester tester = new Tester();
		// The drop and provision run only if db_enum answered and the driver class loaded;
		// un_provision ignores its bindings, so null is accepted.
		if (tester.isNodeReady()) {
			tester.un_provision("dn3pd852", null);
			ObjectMapper mapper = new ObjectMapper();
			StringWriter wr = new StringWriter();
			// Null credentials send provision down the generated branch, so the JSON holds a fresh
			// "d"-prefixed name, user and password.
			mapper.writeValue(wr, tester.provision("free", null));
			System.out.println(wr.toString());
		}

		System.out.println(tester.getCredential(7));
		MessageDigest m = MessageDigest.getInstance("MD5");
		String ts = String.valueOf(System.currentTimeMillis());
		m.update(ts.getBytes(), 0, ts.length());
		// BigInteger.toString(16) drops leading zeros, so a printed digest can be shorter than 32
		// hex digits.
		System.out.println("MD5: " + new BigInteger(1, m.digest()).toString(16));
		String s = "This is a  test";
		m = MessageDigest.getInstance("MD5");
		m.update(s.getBytes(), 0, s.length());
		System.out.println("MD5: " + new BigInteger(1, m.digest()).toString(16));
		// Resource names take '/' on every platform.
		System.out.println(tester.getClass().getCanonicalName().replace(".", "/")+".class");
		// Reads this class's own bytes through its class loader, using the '/'-separated path
		// printed just above.
		InputStream classStream = tester.getClass().getClassLoader().getResourceAsStream(tester.getClass().getCanonicalName().replace(".", "/")+".class");
		byte[] bytes = classStream.readAllBytes();
		classStream.close();
		// digest() above reset m, so this hash covers the class bytes alone.
		m.update(bytes, 0, bytes.length);
		System.out.println(new BigInteger(1, m.digest()).toString(16));
		tester.createDatabase("second");
	}

	/**
	 * sysdba pair serves JDBC logon and db_activate, the dbm pair DBM logon, the os pair
	 * db_create.
	 */
	private String sysdbaUser = "test";
	private String sysdbaPassword = "<sysdba-password>";
	private String dbmUser = "DBADMIN";
	private String dbmPassword = "<dbm-password>";
	private String osUser = "maxdb";
	private String osPassword = "<os-password>";
	private String local_ip = "localhost";
	private HashMap<String, Object> maxdb_data = new HashMap<String, Object>();

	int max_concurrent_tasks = 0;
	int logsize = 200;
	int datasize = 200;
	/**
	 * Megabytes per page (8/1024); dividing a size in MB by it gives pages, e.g. 200 / 0.0078125 =
	 * 25600.
	 */
	double page_size_mb = 0.0078125;

	public Tester() {
		// port is the only entry prepareCredentials reads from this map.
		maxdb_data.put("port", 7210);
	}

	public void initialize() {

	}

	/**
	 * Ready means db_enum succeeds on a session with no named database and the SAP DB JDBC driver
	 * class loads; any failure releases the session and yields false.
	 */
	public boolean isConnectionReady() {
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

	/**
	 * Returns null when the connection fails; callers then throw inside their own try, and their
	 * catch turns that into a false result.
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

	/**
	 * Steps run strictly in order: db_create on a server session, then a session on the new
	 * database for parameters, volumes, admin state, activation and system tables, then JDBC to
	 * create the user group. The first exception stops the chain, releases any open session and
	 * returns false.
	 */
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

			// Here MAXUSERTASKS is fixed at 5.
			session.cmd(String.format("param_put MAXUSERTASKS %s", 5));

			session.cmd("param_checkall");
			session.cmd("param_commitsession");
			// Volume sizes are whole pages.
			session.cmd(String.format("param_addvolume 1 LOG LOG_001 F %d",
					(int) (this.logsize / this.page_size_mb)));
			// With datasize 200 the data volume gets 25600 pages, as does the log volume above
			// with logsize 200.
			session.cmd(String.format("param_addvolume 1 DATA DAT_001 F %d",
					(int) (this.datasize / this.page_size_mb)));

			session.cmd("db_admin -f");

			session.cmd(String.format("db_activate %s,%s", sysdbaUser,
					sysdbaPassword));

			// Loading the system tables to enable command line option for
			// database startup
			session.cmd("load_systab");
			session.release();

			Connection connection = this.getConnection(name);
			assert (connection != null);
			Statement statement = connection.createStatement();
			try {
				// createDBUser names cf_usergroup in its create user statement, so the group must
				// exist first.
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

	/**
	 * Logs on as the dbm user, stops then drops the database; dropped stays false on any
	 * exception.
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
			releaseSession(session);
		}
		return dropped;
	}

	private boolean dropDBUser(String name, String username) {
		boolean dropped = false;
		// The name is checked against charset before it is joined into the SQL text; a failed drop
		// returns false without a stack trace.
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

	private boolean isNodeReady() {
		return this.isConnectionReady();
	}

	protected HashMap<String, Object> getAnnouncement() {
		return null;
	}

	protected HashMap<String, Object> bind(String name,
			HashMap<String, String> bind_opts,
			HashMap<String, String> credentials) throws Exception {
		String user;
		String password;
		// Any non-empty map is used as given, so one lacking user or password yields nulls, which
		// createDBUser rejects.
		if (credentials != null && credentials.keySet().size() > 0) {
			user = credentials.get("user");
			password = credentials.get("password");
		} else {
			// Generated user is "u" plus 16 characters, password "p" plus 8, so 17 and 9
			// characters long.
			user = "u" + getCredential(16);
			password = "p" + getCredential(8);
		}

		if (!this.createDBUser(name, user, password))
			throw new Exception("Can't create user " + user + " in database " + name);
		return this.prepareCredentials(name, user, password);
	}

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

		// The database must exist before a user can be created in it.
		if (!this.createDatabase(name))
			throw new Exception("Can't create database " + name);
		if (!this.createDBUser(name, user, password))
			throw new Exception("Can't create user " + user + " in database " + name);
		return this.prepareCredentials(name, user, password);
	}

	protected boolean un_bind(HashMap<String, Object> credentials) {
		if (credentials == null || credentials.keySet().size() == 0)
			return false;
		else
			return this.dropDBUser(credentials.get("name").toString(),
					credentials.get("user").toString());
	}

	protected boolean un_provision(String name,
			HashMap<String, Object> bindings) {
		return this.dropDataBase(name);
	}

	/**
	 * An SQLException from create user is taken to mean the user exists: its password is reset and
	 * connect re-enabled. If those statements throw too, the outer catch returns false.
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

	/**
	 * Accepts only non-empty strings built from charset characters or uppercase A–Z; for example
	 * "uAb$" passes while "u-b" fails at '-'.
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

	public HashMap<String, Object> prepareCredentials(String name, String user,
			String password) {
		HashMap<String, Object> credentials = new HashMap<String, Object>();
		credentials.put("name", name);
		// Both host keys carry local_ip, and the user appears under both user and username.
		credentials.put("hostname", local_ip);
		credentials.put("host", local_ip);
		credentials.put("port", maxdb_data.get("port"));
		credentials.put("user", user);
		credentials.put("username", user);
		credentials.put("password", password);
		return credentials;
	}

	/**
	 * 39 entries: digits at 0–9, lowercase letters at 10–35, then '$', '@' and '#'.
	 */
	private static char[] charset = new char[39];
	static {
		for (int i = 0; i < 10; i++) {
			charset[i] = (char) ('0' + i);
		}
		for (int i = 10; i < 36; i++) {
			charset[i] = (char) ('a' + i - 10);
		}
		charset[36] = '$';
		charset[37] = '@';
		charset[38] = '#';
	}

	public void getDBConnection() {

		try {
			// Opens a DBM session to the database named maxdb on localhost and releases it at
			// once.
			DBM.dbDBM("localhost", "maxdb").release();
		} catch (RTEException e) {
			e.printStackTrace();
		}

	}

}
