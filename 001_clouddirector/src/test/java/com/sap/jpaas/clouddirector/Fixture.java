package com.sap.jpaas.clouddirector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.yaml.snakeyaml.Yaml;

/**
 * The shipped configuration, with what a test changes in it, and the cloud controller database
 * it names.
 */
public class Fixture {

	public static final Path DIR;
	public static final HashMap<String, Object> SHIPPED;

	static {
		try {
			DIR = Files.createTempDirectory("director");
			SHIPPED = new Yaml().load(new FileInputStream("config/cloud_director.yml"));
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The shipped configuration with the given changes (key, value, ...) and a pid file of its
	 * own, written to a file.
	 */
	public static File config(String name, Object... changes) throws IOException {
		Map<String, Object> options = new HashMap<String, Object>(SHIPPED);
		options.put("pid", DIR.resolve(name + ".pid").toString());
		for (int i = 0; i < changes.length; i += 2)
			options.put(changes[i].toString(), changes[i + 1]);
		File f = DIR.resolve(name + ".yml").toFile();
		try (FileWriter w = new FileWriter(f)) {
			new Yaml().dump(options, w);
		}
		return f;
	}

	/**
	 * A director made and initialized as main does it.
	 */
	public static CloudDirector start(File config, int pid) throws Exception {
		Options opts = new Options();
		opts.addOption("pid", "pid", true, "Process Id");
		CloudDirector cd = new CloudDirector(new PosixParser().parse(opts, new String[] { "--pid", "" + pid }));
		cd.initialize(new FileInputStream(config));
		return cd;
	}

	public static Connection db() throws SQLException {
		return DriverManager.getConnection(SHIPPED.get("local_db").toString(), SHIPPED.get("db_user").toString(),
				SHIPPED.get("db_password").toString());
	}

	public static void sql(String sql, Object... params) throws SQLException {
		try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			st.execute();
		}
	}

	/**
	 * Each row as a list of its columns.
	 */
	public static List<List<Object>> rows(String sql, Object... params) throws SQLException {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				List<Object> row = new ArrayList<Object>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(rs.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * A fresh app id, the same for no two runs.
	 */
	public static int appId() {
		return 10000 + (int) ((System.nanoTime() / 1000) % 80000);
	}
}
