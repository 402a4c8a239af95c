/*
 * Stand-in for the MaxDB server and its client classes, which can't be had here: databases and
 * their users are kept in this process.
 */
package com.sap.dbtech.rte.comm;

public class RTEException extends Exception {

	private static final long serialVersionUID = 1L;

	public RTEException(String message) {
		super(message);
	}
}
