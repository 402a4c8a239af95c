/*
 * Replacement of the message-bus client com.sap.jpaas.jnats, which can't be had here. It hands on
 * to the NATS client io.nats:jnats.
 */
package com.sap.jpaas.jnats;

/**
 * Told of the connection's life: connected once, errors the server reports, and its loss.
 */
public interface MBusLifeCycleHandler {

	public void messagebusConnected();

	public void mBusErrorOccured(String error);

	public void mBusDisconnected();
}
