package com.sap.jpaas.clouddirector.cloud;

import com.sap.jpaas.clouddirector.JComponent;

import java.util.HashMap;

/**
 * Holds the landscape of a component: its options and the component itself.
 */
public class LandscapeManager {

	private HashMap<String, Object> options;
	private JComponent component;

	public LandscapeManager(HashMap<String, Object> options, JComponent component) {
		this.options = options;
		this.component = component;
	}
}
