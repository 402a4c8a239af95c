/*
 * Interface requiring implementers to supply a name as a String.
 */
package com.sap.jpaas.servicenode.test;

public interface TesterInter {
	
	public String getName();
	

}
