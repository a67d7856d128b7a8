// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.handler;

/**
 * Handler of a trigger: it reports to the rule engine's callback when its rule is to run.
 */
public interface TriggerHandler extends ModuleHandler {

	/**
	 * @param ruleCallback the callback to call when the trigger fires (null when the rule stops)
	 */
	void setRuleEngineCallback(RuleEngineCallback ruleCallback);
}
