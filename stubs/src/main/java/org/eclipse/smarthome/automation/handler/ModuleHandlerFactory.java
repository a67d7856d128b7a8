// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.handler;

import java.util.Collection;

import org.eclipse.smarthome.automation.Module;

/**
 * Service that makes the handlers of the module types it names; the rule engine asks it for a
 * handler of each module of a rule.
 */
public interface ModuleHandlerFactory {

	/**
	 * @return the UIDs of the module types this factory makes handlers for
	 */
	Collection<String> getTypes();

	/**
	 * @return a handler for the module, or null when none can be made
	 */
	ModuleHandler getHandler(Module module, String ruleUID);

	/**
	 * Releases a handler that getHandler gave.
	 */
	void ungetHandler(Module module, String ruleUID, ModuleHandler handler);
}
