/*
 * Replacement of the message-bus client com.sap.jpaas.jnats, which can't be had here. It hands on
 * to the NATS client io.nats:jnats.
 */
package com.sap.jpaas.jnats;

/**
 * Receives the messages of one subscription. Override messageReceived, or override run and read
 * getContext there.
 */
public abstract class MBusCallBack implements Runnable {

	private MessageContext context;

	public void messageReceived(MessageContext ctx) {
		context = ctx;
		run();
	}

	public void run() {
	}

	public MessageContext getContext() {
		return context;
	}
}
