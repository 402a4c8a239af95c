package com.sap.jpaas.services.maxdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sap.jpaas.servicenode.dao.ProvisionedService;
import com.sap.jpaas.servicenode.dao.ProvisionedServiceDAO;

import io.nats.client.Connection;
import io.nats.client.Message;
import io.nats.client.Nats;
import io.nats.client.Subscription;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs the node as its main starts it, on the shipped configuration with its own node id and
 * files, against nats-server on this machine and the MaxDB stand-in.
 */
public class MaxDBServiceNodeTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Temp directory made in startNode that holds the generated configs, H2 files, pid files and
	 * the child's log; config needs it set first.
	 */
	private static Path dir;
	/**
	 * test_ plus nanoTime, so replies and announcements of other nodes on the same server can be
	 * told apart, and request subjects reach only this node.
	 */
	private static String nodeId;
	private static Connection bus;
	/**
	 * Kept from startup so announcesAndAnswersDiscover can check the storage the node first
	 * reported.
	 */
	private static Map<String, Object> firstAnnouncement;

	/**
	 * The shipped configuration with this run's node id, local database and pid file.
	 */
	private static File config(String name, String id) throws Exception {
		// The relative path is resolved against the working directory, so the tests must run where
		// config/maxdb_node.yml is found.
		Map<String, Object> options = new Yaml().load(new FileInputStream("config/maxdb_node.yml"));
		options.put("node_id", id);
		// Each config name gets its own H2 file under dir, e.g. node gives jdbc:h2:<dir>/node, so
		// the second node does not use the first node's local database.
		options.put("local_db", "jdbc:h2:" + dir.resolve(name).toAbsolutePath());
		options.put("pid", dir.resolve(name + ".pid").toAbsolutePath().toString());
		File f = dir.resolve(name + ".yml").toFile();
		try (FileWriter w = new FileWriter(f)) {
			new Yaml().dump(options, w);
		}
		return f;
	}

	@BeforeClass
	public static void startNode() throws Exception {
		dir = Files.createTempDirectory("maxdb");
		nodeId = "test_" + System.nanoTime();
		bus = Nats.connect("nats://127.0.0.1:4222");
		// Subscribing and flushing before main runs means the server already has the subscription,
		// so the first announcement cannot be missed.
		Subscription announce = bus.subscribe("MaxaaS.announce");
		bus.flush(Duration.ofSeconds(2));
		// main must return while the node keeps running, since the loop below then waits for the
		// announcement.
		MaxDBServiceNode.main(new String[] { "--config", config("node", nodeId).getPath(), "--pid", "4242" });
		// Announcements of other nodes are skipped; a 5 second wait with no message fails the
		// class setup.
		while (firstAnnouncement == null) {
			Message m = announce.nextMessage(Duration.ofSeconds(5));
			assertNotNull("no announcement", m);
			Map<String, Object> a = decode(m);
			if (nodeId.equals(a.get("id")))
				firstAnnouncement = a;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> decode(Message m) throws Exception {
		return JSON.readValue(new String(m.getData(), StandardCharsets.UTF_8), Map.class);
	}

	private static Map<String, Object> request(String verb, String body) throws Exception {
		// For example, verb bind and node id test_123 give MaxaaS.bind.test_123.
		String subject = "MaxaaS." + verb + "." + nodeId;
		Message reply = bus.request(subject, body.getBytes(StandardCharsets.UTF_8), Duration.ofSeconds(10));
		assertNotNull("no reply to " + verb, reply);
		return decode(reply);
	}

	private static Map<String, Object> request(String verb, Map<String, Object> body) throws Exception {
		return request(verb, JSON.writeValueAsString(body));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> provision() throws Exception {
		// Provisions on the free plan and fails unless success is true.
		Map<String, Object> reply = request("provision", "{\"plan\":\"free\"}");
		assertEquals(true, reply.get("success"));
		return (Map<String, Object>) reply.get("credentials");
	}

	/**
	 * What this node answers to discover, which every MaxDB node on the bus answers.
	 */
	private static int availableStorage() throws Exception {
		String inbox = bus.createInbox();
		// The inbox is subscribed before the discover is published, so no reply can arrive
		// unheard.
		Subscription replies = bus.subscribe(inbox);
		bus.publish("MaxaaS.discover", inbox, "{}".getBytes());
		// Reads replies until 10 seconds pass without one, returning the first from this node;
		// replies of other nodes are skipped.
		for (Message m; (m = replies.nextMessage(Duration.ofSeconds(10))) != null;) {
			if (nodeId.equals(decode(m).get("id")))
				return (Integer) decode(m).get("available_storage");
		}
		throw new AssertionError("no discover reply");
	}

	private static boolean storedLocally(String name) {
		// Matches the exact database name among the rows the DAO lists for MaxaaS.
		for (ProvisionedService s : new ProvisionedServiceDAO(null).getProvisionedServices("MaxaaS"))
			if (s.getName().equals(name))
				return true;
		return false;
	}

	@Test
	public void startUpStopsWhenPidFileHoldsAnotherPid() throws Exception {
		File config = config("other", nodeId + "_other");
		Files.write(dir.resolve("other.pid"), "7".getBytes());
		// A second node with its own id and files runs as a separate JVM on the same class path,
		// told its pid is 8 while its pid file already holds 7.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				MaxDBServiceNode.class.getName(), "--config", config.getPath(), "--pid", "8")
				.redirectErrorStream(true).redirectOutput(dir.resolve("other.log").toFile()).start();
		// waitFor gives false after 60 seconds, so a node that keeps running fails here instead of
		// hanging the test.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(2, p.exitValue());
		// The pid file must still hold the other pid after the refused start.
		assertEquals("7", Files.readString(dir.resolve("other.pid")));
	}

	@Test
	public void announcesAndAnswersDiscover() throws Exception {
		assertEquals(1024, firstAnnouncement.get("available_storage"));
		// Expects 20 less for each stored MaxaaS service, e.g. three stored services give 1024 -
		// 60 = 964.
		assertEquals(1024 - 20 * new ProvisionedServiceDAO(null).getProvisionedServices("MaxaaS").size(),
				availableStorage());
	}

	@Test
	public void provisionCreatesDatabaseAndStoresIt() throws Exception {
		// Measured right before provisioning, since other tests may already have provisioned.
		int before = availableStorage();
		Map<String, Object> creds = provision();
		assertNotNull(creds.get("name"));
		assertNotNull(creds.get("user"));
		assertNotNull(creds.get("password"));
		assertEquals(nodeId, creds.get("node_id"));
		assertTrue(storedLocally(creds.get("name").toString()));
		assertEquals(before - 20, availableStorage());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void bindCreatesUserThatUnbindDrops() throws Exception {
		Map<String, Object> db = provision();
		Map<String, Object> bind = new HashMap<String, Object>();
		bind.put("name", db.get("name"));
		Map<String, Object> reply = request("bind", bind);
		assertEquals(true, reply.get("success"));
		Map<String, Object> creds = (Map<String, Object>) reply.get("credentials");
		assertEquals(db.get("name"), creds.get("name"));
		// Binding gives a new user on the same database, not the provisioning user.
		assertNotEquals(db.get("user"), creds.get("user"));

		Map<String, Object> unbind = new HashMap<String, Object>();
		unbind.put("credentials", creds);
		assertEquals(true, request("unbind", unbind).get("success"));
		// A second unbind of the same credentials must fail, which shows the user is gone.
		assertEquals(false, request("unbind", unbind).get("success"));
	}

	@Test
	public void unprovisionDropsDatabaseAndRow() throws Exception {
		Map<String, Object> db = provision();
		Map<String, Object> unprov = new HashMap<String, Object>();
		unprov.put("name", db.get("name"));
		unprov.put("bindings", new Object[0]);
		assertEquals(true, request("unprovision", unprov).get("success"));
		// the node replies before it removes the row
		for (int i = 0; i < 50 && storedLocally(db.get("name").toString()); i++)
			Thread.sleep(100);
		// After up to 50 checks 100 ms apart, about 5 seconds, the row must be gone; a second
		// unprovision must then fail.
		assertFalse(storedLocally(db.get("name").toString()));
		assertEquals(false, request("unprovision", unprov).get("success"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void requestThatIsNotJsonGetsErrorReply() throws Exception {
		Map<String, Object> reply = request("provision", "not json");
		assertEquals(false, reply.get("success"));
		// A body that is not JSON still gets a reply, with success false and an error status of
		// 500.
		assertEquals(500, ((Map<String, Object>) reply.get("error")).get("status"));
	}

	@Test
	public void userOrDatabaseThatCannotBeMadeGetsErrorReply() throws Exception {
		// The remainder keeps the name short, e.g. nanoTime 1234567890123 gives t890123.
		String name = "t" + System.nanoTime() % 1000000;
		// a user name the node does not take
		Map<String, Object> reply = request("provision",
				"{\"plan\":\"free\",\"credentials\":{\"name\":\"" + name + "\",\"user\":\"u-1\",\"password\":\"p1\"}}");
		assertEquals(false, reply.get("success"));
		// The failed provision must leave no row for its database name.
		assertFalse(storedLocally(name));
		// a database that does not exist
		assertEquals(false, request("bind", "{\"name\":\"nosuchdb\"}").get("success"));
	}
}
