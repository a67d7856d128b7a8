// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.handler;

/**
 * Does the work of one module of a rule; made by a ModuleHandlerFactory for that module's type.
 */
public interface ModuleHandler {

	/**
	 * Frees what the handler holds; the rule engine calls it when the rule no longer uses it.
	 */
	void dispose();
}
