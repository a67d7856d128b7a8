// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.handler;

import java.util.Map;

/**
 * Handler of an action.
 */
public interface ActionHandler extends ModuleHandler {

	/**
	 * Runs the action.
	 *
	 * @param inputs the action's inputs, by input name
	 * @return the action's outputs, by output name (may be null)
	 */
	Map<String, Object> execute(Map<String, Object> inputs);
}
