// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.handler;

import org.eclipse.smarthome.automation.Trigger;

/**
 * Base of trigger handlers: keeps the rule engine's callback that the trigger reports to.
 */
public abstract class BaseTriggerModuleHandler extends BaseModuleHandler<Trigger> implements TriggerHandler {

	protected RuleEngineCallback ruleEngineCallback;

	public BaseTriggerModuleHandler(Trigger module) {
		super(module);
	}

	@Override
	public void setRuleEngineCallback(RuleEngineCallback ruleCallback) {
		this.ruleEngineCallback = ruleCallback;
	}

	@Override
	public void dispose() {
		this.ruleEngineCallback = null;
		super.dispose();
	}
}
