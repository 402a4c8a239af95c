/*
 * Replacement of the message-bus client com.sap.jpaas.jnats, which can't be had here. It hands on
 * to the NATS client io.nats:jnats.
 */
package com.sap.jpaas.jnats;

import io.nats.client.Connection;
import io.nats.client.ConnectionListener;
import io.nats.client.Dispatcher;
import io.nats.client.ErrorListener;
import io.nats.client.Message;
import io.nats.client.MessageHandler;
import io.nats.client.Nats;
import io.nats.client.Options;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

public class JNatsClient {

	/**
	 * A request whose replies all come to one inbox and one callback.
	 */
	public static class RequestObject {
		private final String subject;
		private final String inbox;

		private RequestObject(String subject, String inbox) {
			this.subject = subject;
			this.inbox = inbox;
		}
	}

	private final String url;
	private final Connection connection;
	private final Dispatcher dispatcher;
	private volatile boolean connected;

	/**
	 * Connects to nats://host:port; port -1 means the default port 4222. options may hold "user"
	 * and "pass". A failed connect throws. handler.messagebusConnected() runs on its own thread
	 * once connected and the constructor has returned.
	 */
	public JNatsClient(String host, int port, HashMap<String, Object> options,
			final MBusLifeCycleHandler handler) throws IOException, InterruptedException {
		url = "nats://" + host + ":" + (port == -1 ? Options.DEFAULT_PORT : port);
		// Without a subscriber, a request gets no reply at all, as on the bus the callers knew.
		Options.Builder builder = new Options.Builder().server(url).noNoResponders()
				.connectionListener(new ConnectionListener() {
					public void connectionEvent(Connection conn, Events type) {
						if (connected && type == Events.DISCONNECTED) {
							connected = false;
							handler.mBusDisconnected();
						}
					}
				}).errorListener(new ErrorListener() {
					public void errorOccurred(Connection conn, String error) {
						handler.mBusErrorOccured(error);
					}

					public void exceptionOccurred(Connection conn, Exception exp) {
						handler.mBusErrorOccured(exp.toString());
					}
				});
		if (options != null && options.get("user") != null) {
			builder.userInfo(options.get("user").toString(), String.valueOf(options.get("pass")));
		}
		connection = Nats.connect(builder.build());
		dispatcher = connection.createDispatcher();
		connected = true;
		final Thread creator = Thread.currentThread();
		new Thread(new Runnable() {
			public void run() {
				// The callers keep this client in a field that their callback reads: it runs once
				// the constructor has returned and one more round trip to the server has passed.
				try {
					while (inConstructor(creator))
						Thread.sleep(1);
					connection.flush(Duration.ofSeconds(10));
				} catch (Exception e) {
					handler.mBusErrorOccured(e.toString());
				}
				handler.messagebusConnected();
			}
		}, "mbus-connected").start();
	}

	private static boolean inConstructor(Thread t) {
		for (StackTraceElement e : t.getStackTrace())
			if (e.getClassName().equals(JNatsClient.class.getName()) && e.getMethodName().equals("<init>"))
				return true;
		return false;
	}

	public void subscribe(String subject, HashMap<String, Object> opts, MBusCallBack cb) {
		dispatcher.subscribe(subject, handlerOf(cb));
	}

	public void publish(String subject, String msg) {
		connection.publish(subject, bytes(msg));
	}

	/**
	 * Publishes msg with a fresh inbox as reply subject; every reply on that inbox goes to cb.
	 */
	public RequestObject requestWithReplay(String subject, String msg, HashMap<String, Object> opts,
			MBusCallBack cb) {
		RequestObject req = new RequestObject(subject, connection.createInbox());
		dispatcher.subscribe(req.inbox, handlerOf(cb));
		replayRequest(req, msg);
		return req;
	}

	/**
	 * Publishes msg again on the request's subject with the same inbox.
	 */
	public void replayRequest(RequestObject req, String msg) {
		connection.publish(req.subject, req.inbox, bytes(msg));
	}

	public String getInfo() {
		return url;
	}

	private static byte[] bytes(String msg) {
		return msg == null ? new byte[0] : msg.getBytes(StandardCharsets.UTF_8);
	}

	private static MessageHandler handlerOf(final MBusCallBack cb) {
		return new MessageHandler() {
			public void onMessage(Message m) {
				cb.messageReceived(new MessageContext(new String(m.getData(), StandardCharsets.UTF_8),
						m.getReplyTo()));
			}
		};
	}
}
