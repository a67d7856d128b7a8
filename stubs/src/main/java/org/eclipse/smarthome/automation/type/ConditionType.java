// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.smarthome.automation.Visibility;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;

/**
 * The type of condition modules, with the inputs they take.
 */
public class ConditionType extends ModuleType {

	private final List<Input> inputs;

	public ConditionType(String uid, List<ConfigDescriptionParameter> configDescriptions, String label,
			String description, Set<String> tags, Visibility visibility, List<Input> inputs) {
		super(uid, configDescriptions, label, description, tags, visibility);
		this.inputs = inputs != null ? inputs : new ArrayList<Input>();
	}

	public List<Input> getInputs() {
		return inputs;
	}
}
