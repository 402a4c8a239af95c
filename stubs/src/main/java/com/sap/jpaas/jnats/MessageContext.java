/*
 * Replacement of the message-bus client com.sap.jpaas.jnats, which can't be had here. It hands on
 * to the NATS client io.nats:jnats.
 */
package com.sap.jpaas.jnats;

/**
 * One message as received: its body as text and the subject a reply goes to.
 */
public class MessageContext {

	private String message;
	private String reply;

	MessageContext(String message, String reply) {
		this.message = message;
		this.reply = reply;
	}

	public String getMessage() {
		return message;
	}

	public String getReply() {
		return reply;
	}
}
