// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * A module that must be satisfied for a rule's actions to run; its inputs name outputs of other modules ("moduleId.outputName").
 */
public class Condition extends Module {

	private Map<String, String> inputs;

	public Condition(String id, String typeUID, Configuration configuration, Map<String, String> inputs) {
		super(id, typeUID, configuration);
		setInputs(inputs);
	}

	public Map<String, String> getInputs() {
		return inputs;
	}

	public void setInputs(Map<String, String> inputs) {
		this.inputs = inputs != null ? inputs : new HashMap<String, String>();
	}
}
