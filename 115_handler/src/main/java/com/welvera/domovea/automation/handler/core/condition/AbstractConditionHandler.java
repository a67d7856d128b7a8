/*
 * Common base for the condition handlers: passes the Condition module to the generic
 * module-handler base and takes on the ConditionHandler contract.
 */
package com.welvera.domovea.automation.handler.core.condition;

import com.welvera.domovea.automation.handler.core.AbstractModuleHandler;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.handler.ConditionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConditionHandler extends AbstractModuleHandler<Condition> implements ConditionHandler {

	/**
	 * Built per instance from getClass(), so log lines carry the concrete subclass name.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	protected AbstractConditionHandler(Condition module) {
		super(module);
	}

}
