// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.smarthome.automation.Visibility;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;

/**
 * The type of trigger modules, with the outputs they hand on.
 */
public class TriggerType extends ModuleType {

	private final List<Output> outputs;

	public TriggerType(String uid, List<ConfigDescriptionParameter> configDescriptions, String label,
			String description, Set<String> tags, Visibility visibility, List<Output> outputs) {
		super(uid, configDescriptions, label, description, tags, visibility);
		this.outputs = outputs != null ? outputs : new ArrayList<Output>();
	}

	public List<Output> getOutputs() {
		return outputs;
	}
}
