// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * A building block of a rule (trigger, condition or action): its id within the rule, the UID of
 * its module type (which selects the handler), and its configuration.
 */
public abstract class Module {

	protected String id;
	protected String typeUID;
	protected Configuration configuration;
	protected String label;
	protected String description;

	public Module(String id, String typeUID, Configuration configuration) {
		this.id = id;
		this.typeUID = typeUID;
		this.configuration = configuration != null ? configuration : new Configuration();
	}

	public String getId() {
		return id;
	}

	public String getTypeUID() {
		return typeUID;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration != null ? configuration : new Configuration();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
