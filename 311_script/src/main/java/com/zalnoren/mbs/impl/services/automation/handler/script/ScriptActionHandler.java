package com.zalnoren.mbs.impl.services.automation.handler.script;

import com.zalnoren.mbs.services.automation.handler.ScriptConstants;

import java.util.Map;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.handler.ActionHandler;

/**
 * This is the implementation of the {@link ActionHandler} for the actions configured with "action.Script"
 * module type.
 * The responsibility of this component is to process the configured script.
 * Because of lack of input and output outputs of scripts this handler initialized with 
 * one method:
 *  - {@link ActionHandler#execute(Map)}
 */
public class ScriptActionHandler extends ScriptHandler implements ScriptConstants, ActionHandler {

    /**
     * The constructor throws IllegalArgumentException when the action has no "source" or names a
     * language other than JavaScript.
     */
    public ScriptActionHandler(ScriptHandlerFactory scriptManager, Action action) {
        super(scriptManager, action);
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> context) {
        // Whatever the script returns is dropped, so an action never exposes outputs and
        // evaluation failures are only logged.
        evaluateScript(context);
        return null;
    }
}
