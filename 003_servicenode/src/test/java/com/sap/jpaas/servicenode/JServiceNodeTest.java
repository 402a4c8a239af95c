/*
 * Starts an EchoNode from a YAML file written to a temporary directory, provisions through a
 * request on the bus, and checks the reply and the service stored in the node's local H2 database.
 * The node id embeds nanoTime, so the subject Echo003.provision.<id> reaches only this run's node.
 */
package com.sap.jpaas.servicenode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sap.jpaas.servicenode.dao.ProvisionedService;
import com.sap.jpaas.servicenode.dao.ProvisionedServiceDAO;

import io.nats.client.Connection;
import io.nats.client.Message;
import io.nats.client.Nats;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * This module's JServiceNode, through the smallest subclass, on nats-server of this machine.
 */
public class JServiceNodeTest {

	/**
	 * Implements the abstract hooks with fixed answers: always ready, an empty announcement, and a
	 * provision that names the service db_ followed by the plan.
	 */
	static class EchoNode extends JServiceNode {
		protected boolean isNodeReady() {
			return true;
		}

		protected String getServiceName() {
			return "Echo003";
		}

		protected HashMap<String, Object> getAnnouncement() {
			return new HashMap<String, Object>();
		}

		protected HashMap<String, Object> provision(String plan, HashMap<String, String> credentials) {
			HashMap<String, Object> creds = new HashMap<String, Object>();
			creds.put("name", "db_" + plan);
			return creds;
		}

		protected HashMap<String, Object> bind(String key, HashMap<String, String> bind_opts,
				HashMap<String, String> credentials) {
			return null;
		}

		protected boolean un_provision(String service_id, ArrayList<Object> bindings) {
			return false;
		}

		protected boolean un_bind(HashMap<String, Object> credentials) {
			return false;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void provisionIsAnsweredOverTheBusAndStored() throws Exception {
		Path dir = Files.createTempDirectory("node003");
		String nodeId = "n" + System.nanoTime();
		// a bare pid file name: the file is made in the working directory and deleted on exit
		Files.writeString(dir.resolve("node.yml"), "mbus: nats://127.0.0.1:4222\nnode_id: " + nodeId
				+ "\nlocal_db: jdbc:h2:" + dir.resolve("local") + "\npid: " + nodeId + ".pid\n");
		EchoNode node = new EchoNode();
		// Set before initialize, which writes this value to the pid file the config names.
		node.pid = 4343;
		node.initialize(new FileInputStream(dir.resolve("node.yml").toFile()));
		assertEquals("4343", Files.readString(Path.of(nodeId + ".pid")));

		Connection bus = Nats.connect("nats://127.0.0.1:4222");
		Message reply = null;
		// the node subscribes once its connection is announced to it
		for (int tries = 0; reply == null && tries < 50; tries++) {
			// Each try waits up to 2 s for a reply, and a null one is retried after 200 ms, up to
			// 50 times.
			reply = bus.request("Echo003.provision." + nodeId, "{\"plan\":\"free\"}".getBytes(), Duration.ofSeconds(2));
			if (reply == null)
				Thread.sleep(200);
		}
		assertNotNull(reply);
		Map<String, Object> answer = new ObjectMapper().readValue(new String(reply.getData(), StandardCharsets.UTF_8), Map.class);
		assertEquals(true, answer.get("success"));
		// provision returned only a name, so node_id in the credentials comes from the node
		// itself.
		assertEquals(nodeId, ((Map<String, Object>) answer.get("credentials")).get("node_id"));

		// The DAO is made with a null URL and is expected to find the row the node stored.
		List<ProvisionedService> stored = new ProvisionedServiceDAO(null).getProvisionedServices("Echo003");
		assertEquals(1, stored.size());
		assertEquals("db_free", stored.get(0).getName());
		assertEquals("free", stored.get(0).getPlan());
	}
}
