// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Visibility;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;

/**
 * A action type made of child action modules.
 */
public class CompositeActionType extends ActionType {

	private final List<Action> children;

	public CompositeActionType(String uid, List<ConfigDescriptionParameter> configDescriptions, String label,
			String description, Set<String> tags, Visibility visibility, List<Input> inputs, List<Output> outputs, List<Action> children) {
		super(uid, configDescriptions, label, description, tags, visibility, inputs, outputs);
		this.children = children != null ? children : new ArrayList<Action>();
	}

	public List<Action> getChildren() {
		return children;
	}
}
