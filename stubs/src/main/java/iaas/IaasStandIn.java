/*
 * Stand-in for the IaaS behind the cloud director's provider_uri, a server that commands
 * machines and is not rebuilt here. It keeps the instances it is asked to start and prints each
 * request.
 */
package iaas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * POST /instances {"image","landscape_id"} answers {"id"}; DELETE /instances/{id} answers 204, or
 * 404 for an unknown id; GET /instances lists the instances.
 */
public class IaasStandIn {

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
	}

	public static HttpServer start(int port) throws IOException {
		final ObjectMapper json = new ObjectMapper();
		final Map<String, Map<String, Object>> instances = new LinkedHashMap<String, Map<String, Object>>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/instances", new HttpHandler() {
			private int next = 1;

			public synchronized void handle(HttpExchange ex) throws IOException {
				String method = ex.getRequestMethod();
				String path = ex.getRequestURI().getPath();
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				System.out.println("IaaS: " + method + " " + path + " " + body);
				int status = 200;
				Object reply = null;
				if (method.equals("POST") && path.equals("/instances")) {
					Map<String, Object> instance = new HashMap<String, Object>();
					instance.putAll(json.readValue(body, Map.class));
					instance.put("id", "i-" + next++);
					instances.put(instance.get("id").toString(), instance);
					status = 201;
					reply = instance;
				} else if (method.equals("DELETE") && path.startsWith("/instances/")) {
					status = instances.remove(path.substring("/instances/".length())) != null ? 204 : 404;
				} else if (method.equals("GET") && path.equals("/instances")) {
					reply = new ArrayList<Map<String, Object>>(instances.values());
				} else {
					status = 405;
				}
				byte[] out = reply == null ? new byte[0] : json.writeValueAsBytes(reply);
				ex.getResponseHeaders().set("Content-Type", "application/json");
				ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.start();
		System.out.println("IaaS stand-in on port " + server.getAddress().getPort());
		return server;
	}
}
