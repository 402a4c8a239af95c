/*
 * Stand-in for the MaxDB server and its client classes, which can't be had here: databases and
 * their users are kept in this process.
 */
package com.sap.dbtech.powertoys;

import com.sap.dbtech.rte.comm.RTEException;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A database manager session: for the server when opened without a database name, else for that
 * database.
 */
public class DBM {

	/**
	 * One database of the stand-in server.
	 */
	public static class Database {
		final String dbmUser;
		final String dbmPassword;
		String sysdbaUser;
		String sysdbaPassword;
		boolean active;
		final Set<String> usergroups = new HashSet<String>();
		final Map<String, String> users = new TreeMap<String, String>();

		Database(String dbmUser, String dbmPassword) {
			this.dbmUser = dbmUser;
			this.dbmPassword = dbmPassword;
		}

		public boolean isSysdba(String user, String password) {
			return user != null && user.equalsIgnoreCase(sysdbaUser) && sysdbaPassword.equals(password);
		}

		/**
		 * Runs one of the SQL statements the service node sends; anything else fails.
		 */
		public void execute(String sql) throws SQLException {
			// Only the five statement forms below are understood, split on whitespace, so any
			// other SQL fails, whereas a MaxDB server runs full SQL.
			String[] w = sql.trim().split("\\s+");
			synchronized (DATABASES) {
				if (!active)
					throw new SQLException("database is not active");
				if (is(w, 4, "create", "usergroup") && w[3].equalsIgnoreCase("resource")) {
					if (!usergroups.add(w[2].toUpperCase()))
						throw new SQLException("usergroup " + w[2] + " exists");
				} else if (is(w, 7, "create", "user") && w[3].equalsIgnoreCase("password")
						&& w[5].equalsIgnoreCase("usergroup")) {
					if (!usergroups.contains(w[6].toUpperCase()))
						throw new SQLException("unknown usergroup " + w[6]);
					if (users.containsKey(w[2].toUpperCase()))
						throw new SQLException("user " + w[2] + " exists");
					users.put(w[2].toUpperCase(), w[4]);
				} else if (is(w, 4, "alter", "password")) {
					user(w[2]);
					users.put(w[2].toUpperCase(), w[3]);
				} else if (is(w, 5, "alter", "user") && w[3].equalsIgnoreCase("enable")
						&& w[4].equalsIgnoreCase("connect")) {
					user(w[2]);
				} else if (is(w, 3, "drop", "user")) {
					user(w[2]);
					users.remove(w[2].toUpperCase());
				} else {
					throw new SQLException("statement not understood: " + sql);
				}
			}
		}

		private void user(String name) throws SQLException {
			if (!users.containsKey(name.toUpperCase()))
				throw new SQLException("unknown user " + name);
		}

		private static boolean is(String[] w, int length, String verb, String noun) {
			return w.length == length && w[0].equalsIgnoreCase(verb) && w[1].equalsIgnoreCase(noun);
		}
	}

	static final Map<String, Database> DATABASES = new TreeMap<String, Database>();

	private final String dbname;
	private boolean loggedOn;
	private boolean released;

	private DBM(String dbname) {
		this.dbname = dbname;
	}

	/**
	 * The host is ignored, unlike MaxDB's DBM, which opens a session to the database manager on
	 * that host.
	 */
	public static DBM dbDBM(String host, String dbname) throws RTEException {
		return new DBM(dbname == null || dbname.isEmpty() ? null : dbname);
	}

	public String cmd(String command) throws RTEException {
		if (released)
			throw new RTEException("session released");
		String[] words = command.trim().split("\\s+");
		synchronized (DATABASES) {
			if (dbname == null)
				return serverCmd(words);
			Database db = DATABASES.get(dbname);
			if (db == null)
				throw new RTEException("unknown database " + dbname);
			if (words[0].equals("user_logon")) {
				String[] up = userAndPassword(argument(words));
				if (!up[0].equals(db.dbmUser) || !up[1].equals(db.dbmPassword))
					throw new RTEException("wrong DBM user or password");
				loggedOn = true;
				return "OK";
			}
			if (!loggedOn)
				throw new RTEException("not logged on");
			// These commands only answer OK here and change nothing, whereas on a MaxDB server
			// they set parameters, change the database's state and load system tables.
			if (words[0].startsWith("param_") || words[0].equals("db_admin") || words[0].equals("load_systab"))
				return "OK";
			if (words[0].equals("db_activate")) {
				String[] up = userAndPassword(argument(words));
				db.sysdbaUser = up[0];
				db.sysdbaPassword = up[1];
				db.active = true;
			} else if (words[0].equals("db_stop")) {
				db.active = false;
			} else if (words[0].equals("db_drop")) {
				DATABASES.remove(dbname);
			} else {
				throw new RTEException("unknown command " + words[0]);
			}
			return "OK";
		}
	}

	private String serverCmd(String[] words) throws RTEException {
		if (words[0].equals("db_enum")) {
			StringBuilder sb = new StringBuilder("OK\n");
			for (Map.Entry<String, Database> e : DATABASES.entrySet())
				sb.append(e.getKey()).append('\t').append(e.getValue().active ? "ONLINE" : "OFFLINE").append('\n');
			return sb.toString();
		}
		if (words[0].equals("db_create") && words.length >= 3) {
			if (DATABASES.containsKey(words[1]))
				throw new RTEException("database " + words[1] + " exists");
			String[] up = userAndPassword(words[2]);
			DATABASES.put(words[1], new Database(up[0], up[1]));
			return "OK";
		}
		throw new RTEException("unknown command " + words[0]);
	}

	private static String argument(String[] words) throws RTEException {
		if (words.length < 2)
			throw new RTEException("missing argument to " + words[0]);
		return words[1];
	}

	/**
	 * "USER,PASSWORD" as {user, password}; a missing password is empty.
	 */
	private static String[] userAndPassword(String arg) {
		String[] up = arg.split(",", 2);
		return new String[] { up[0], up.length > 1 ? up[1] : "" };
	}

	public void release() throws RTEException {
		// Only marks the session so later cmd calls fail; unlike MaxDB's DBM, there is no server
		// connection to close.
		released = true;
	}

	/**
	 * The database of that name when it is active, for the JDBC driver of the stand-in.
	 */
	public static Database activeDatabase(String dbname) {
		synchronized (DATABASES) {
			Database db = DATABASES.get(dbname);
			return db != null && db.active ? db : null;
		}
	}
}
