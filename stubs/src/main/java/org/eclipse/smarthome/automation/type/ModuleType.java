// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.smarthome.automation.Visibility;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;
import org.eclipse.smarthome.core.common.registry.Identifiable;

/**
 * The type of a rule module (trigger, condition or action type): its UID, configuration description and texts.
 */
public abstract class ModuleType implements Identifiable<String> {

	private final String uid;
	private final List<ConfigDescriptionParameter> configDescriptions;
	private final String label;
	private final String description;
	private final Set<String> tags;
	private final Visibility visibility;

	public ModuleType(String uid, List<ConfigDescriptionParameter> configDescriptions, String label,
			String description, Set<String> tags, Visibility visibility) {
		this.uid = uid;
		this.configDescriptions = configDescriptions != null ? configDescriptions
				: new ArrayList<ConfigDescriptionParameter>();
		this.label = label;
		this.description = description;
		this.tags = tags != null ? tags : new HashSet<String>();
		this.visibility = visibility != null ? visibility : Visibility.VISIBLE;
	}

	@Override
	public String getUID() {
		return uid;
	}

	public List<ConfigDescriptionParameter> getConfigurationDescriptions() {
		return configDescriptions;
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

	public Visibility getVisibility() {
		return visibility;
	}
}
