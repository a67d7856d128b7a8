// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.Visibility;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;

/**
 * A trigger type made of child trigger modules.
 */
public class CompositeTriggerType extends TriggerType {

	private final List<Trigger> children;

	public CompositeTriggerType(String uid, List<ConfigDescriptionParameter> configDescriptions, String label,
			String description, Set<String> tags, Visibility visibility, List<Output> outputs, List<Trigger> children) {
		super(uid, configDescriptions, label, description, tags, visibility, outputs);
		this.children = children != null ? children : new ArrayList<Trigger>();
	}

	public List<Trigger> getChildren() {
		return children;
	}
}
