/*
 * Starts and stops machines at an IaaS over HTTP with JSON bodies, building every request URL from
 * the provider URI given at construction. Both operations open a fresh connection through open and
 * log failures instead of throwing, so a caller learns of a failed start or stop only from the
 * log.
 */
package com.sap.jpaas.clouddirector.cloud.adapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Cloud adapter for an IaaS that is driven over HTTP with JSON: POST provider_uri/instances
 * starts a machine, DELETE provider_uri/instances/{id} stops one.
 */
public class HttpIaasAdapter implements ICloudAdapter {

	private String provider_uri;
	private HashMap<String, Object> options;
	private Logger logger = Logger.getLogger(this.getClass().getName());
	private ObjectMapper jsonMapper = new ObjectMapper();

	public HttpIaasAdapter(String provider_uri) {
		this.provider_uri = provider_uri;
	}

	@Override
	public void setOptions(HashMap<String, Object> options) {
		this.options = options;
	}

	@Override
	public void startNewInstance(String image, String landscape_id) {
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("image", image);
		request.put("landscape_id", landscape_id);
		try {
			// getOutputStream needs setDoOutput(true) first, and the content type must be set
			// before the body is written, since the headers go out ahead of it.
			HttpURLConnection con = open("/instances", "POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			jsonMapper.writeValue(con.getOutputStream(), request);
			// An HTTP error status of 400 or more makes getInputStream throw an IOException, which
			// the catch below logs.
			Map<?, ?> reply = jsonMapper.readValue(con.getInputStream(), Map.class);
			logger.log(Level.INFO, "Started instance " + reply.get("id") + " of image " + image);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Can't start an instance of image " + image + ": " + e);
		}
	}

	@Override
	public void stopInstance(String instance_id) {
		try {
			int status = open("/instances/" + instance_id, "DELETE").getResponseCode();
			// Integer division keeps the hundreds digit, so any status from 200 to 299, such as
			// 204, counts as stopped.
			if (status / 100 == 2)
				logger.log(Level.INFO, "Stopped instance " + instance_id);
			else
				logger.log(Level.SEVERE, "Can't stop instance " + instance_id + ": HTTP " + status);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Can't stop instance " + instance_id + ": " + e);
		}
	}

	private HttpURLConnection open(String path, String method) throws IOException {
		// The path is appended as text, so a provider_uri ending in a slash would give a URL with
		// a double slash.
		HttpURLConnection con = (HttpURLConnection) new URL(provider_uri + path).openConnection();
		con.setRequestMethod(method);
		return con;
	}
}
