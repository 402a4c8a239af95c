/*
 * Declares an interface with no methods for cloud-side agents.
 */
package com.sap.jpaas.clouddirector.api;

public interface CloudAgent {
}
