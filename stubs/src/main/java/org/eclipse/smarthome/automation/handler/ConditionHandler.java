// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.handler;

import java.util.Map;

/**
 * Handler of a condition.
 */
public interface ConditionHandler extends ModuleHandler {

	/**
	 * @param inputs the condition's inputs, by input name
	 * @return whether the condition is satisfied
	 */
	boolean isSatisfied(Map<String, Object> inputs);
}
