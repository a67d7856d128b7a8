// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.smarthome.automation.Visibility;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;

/**
 * The type of action modules, with the inputs they take and the outputs they hand on.
 */
public class ActionType extends ModuleType {

	private final List<Input> inputs;
	private final List<Output> outputs;

	public ActionType(String uid, List<ConfigDescriptionParameter> configDescriptions, String label,
			String description, Set<String> tags, Visibility visibility, List<Input> inputs, List<Output> outputs) {
		super(uid, configDescriptions, label, description, tags, visibility);
		this.inputs = inputs != null ? inputs : new ArrayList<Input>();
		this.outputs = outputs != null ? outputs : new ArrayList<Output>();
	}

	public List<Input> getInputs() {
		return inputs;
	}

	public List<Output> getOutputs() {
		return outputs;
	}
}
