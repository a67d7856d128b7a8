/*
 * Gives every action handler a base that passes its Action module to AbstractModuleHandler. The
 * logger is created with getClass(), so each subclass logs under the name of its concrete runtime
 * class.
 */
package com.welvera.domovea.automation.handler.core.action;

import com.welvera.domovea.automation.handler.core.AbstractModuleHandler;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.handler.ActionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractActionHandler extends AbstractModuleHandler<Action> implements ActionHandler {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * @param module module associated with the handler
     */
    protected AbstractActionHandler(Action module) {
        super(module);
    }
}
