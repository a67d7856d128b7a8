// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Visibility;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;

/**
 * A condition type made of child condition modules.
 */
public class CompositeConditionType extends ConditionType {

	private final List<Condition> children;

	public CompositeConditionType(String uid, List<ConfigDescriptionParameter> configDescriptions, String label,
			String description, Set<String> tags, Visibility visibility, List<Input> inputs, List<Condition> children) {
		super(uid, configDescriptions, label, description, tags, visibility, inputs);
		this.children = children != null ? children : new ArrayList<Condition>();
	}

	public List<Condition> getChildren() {
		return children;
	}
}
