// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.handler;

import java.util.Map;

import org.eclipse.smarthome.automation.Trigger;

/**
 * Given by the rule engine to each trigger handler: the handler calls it when its trigger fires.
 */
public interface RuleEngineCallback {

	/**
	 * @param trigger the trigger that fired
	 * @param outputs the trigger's outputs, by output name
	 */
	void triggered(Trigger trigger, Map<String, ?> outputs);
}
