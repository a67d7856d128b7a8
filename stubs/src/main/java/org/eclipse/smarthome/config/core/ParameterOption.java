// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.config.core;

/**
 * One value a parameter offers, with its label.
 */
public class ParameterOption {

	private final String value;
	private final String label;

	public ParameterOption(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}
