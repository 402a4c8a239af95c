/*
 * Stand-in for the MaxDB server and its client classes, which can't be had here: databases and
 * their users are kept in this process.
 */
package com.sap.dbtech.jdbc;

import com.sap.dbtech.powertoys.DBM;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for jdbc:sapdb://host/NAME. A connection needs an active database and its SYSDBA
 * user; its statements run through the database's execute.
 */
public class DriverSapDB implements Driver {

	private static final String PREFIX = "jdbc:sapdb://";

	static {
		try {
			DriverManager.registerDriver(new DriverSapDB());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String name = url.substring(url.indexOf('/', PREFIX.length()) + 1);
		DBM.Database db = DBM.activeDatabase(name);
		if (db == null)
			throw new SQLException("database " + name + " is not there or not active");
		if (!db.isSysdba(info.getProperty("user"), info.getProperty("password")))
			throw new SQLException("wrong user or password");
		return (Connection) proxy(Connection.class, new Object() {
			public Statement createStatement() {
				return (Statement) proxy(Statement.class, new Object() {
					public boolean execute(String sql) throws SQLException {
						db.execute(sql);
						return false;
					}

					public void close() {
					}
				});
			}

			public void close() {
			}
		});
	}

	/**
	 * An instance of type whose methods are target's public methods of the same name; any other
	 * method fails.
	 */
	private static Object proxy(Class<?> type, final Object target) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) throws Throwable {
				for (Method t : target.getClass().getMethods()) {
					if (t.getName().equals(m.getName()) && t.getParameterCount() == m.getParameterCount()) {
						try {
							t.setAccessible(true);
							return t.invoke(target, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				}
				throw new SQLFeatureNotSupportedException(m.getName());
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX) && url.indexOf('/', PREFIX.length()) > 0;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
