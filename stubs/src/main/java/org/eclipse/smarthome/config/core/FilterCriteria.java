// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.config.core;

/**
 * A name/value criterion that filters the values a parameter offers.
 */
public class FilterCriteria {

	private final String name;
	private final String value;

	public FilterCriteria(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
