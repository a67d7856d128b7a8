/*
 * Base class for trigger handlers that holds the rule engine callback subclasses call when their
 * trigger fires, and clears it on dispose so later firings find no callback.
 */
package com.welvera.domovea.automation.handler.core.trigger;

import com.welvera.domovea.automation.handler.core.AbstractModuleHandler;

import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.handler.RuleEngineCallback;
import org.eclipse.smarthome.automation.handler.TriggerHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTriggerHandler extends AbstractModuleHandler<Trigger> implements TriggerHandler {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The callback that has to be used to notify the rule engine when the
	 * {@link Trigger} fires.
	 */
	protected RuleEngineCallback ruleEngineCallback;

	protected AbstractTriggerHandler(Trigger module) {
		super(module);
	}

	@Override
	public void setRuleEngineCallback(RuleEngineCallback ruleCallback) {
		// Locked on this so subclasses that read the callback inside synchronized(this) see a
		// consistent value.
		synchronized (this) {
			this.ruleEngineCallback = ruleCallback;
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		// Cleared without a lock of its own; the subclasses shown call dispose inside
		// synchronized(this).
		this.ruleEngineCallback = null;
	}

}
