// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.type;

import java.util.HashSet;
import java.util.Set;

/**
 * An output of a module type: a named, typed value the module hands on.
 */
public class Output {

	private final String name;
	private final String type;
	private final String label;
	private final String description;
	private final Set<String> tags;

	private final String reference;
	private final String defaultValue;

	public Output(String name, String type, String label, String description, Set<String> tags, String reference, String defaultValue) {
		this.name = name;
		this.type = type;
		this.label = label;
		this.description = description;
		this.tags = tags != null ? tags : new HashSet<String>();

		this.reference = reference;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public Set<String> getTags() {
		return tags;
	}


	public String getReference() {
		return reference;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
