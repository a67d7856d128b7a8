package com.zalnoren.mbs.impl.services.automation.handler.script;

import java.util.Map;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.handler.ConditionHandler;

/**
 * This is the implementation of the {@link ConditionHandler} for the conditions configured with "condition.Script"
 * module type.
 * The responsibility of this component is to process the configured script strings and return the result, which
 * is as boolean. As the result could be returned as boolean by the expressions the result could be treated as String,  
 * because of this the result is always parsed to boolean.
 * <p>
 * The ScriptConditionHandler is responsible to initialize and parse the input and output. The input is put 
 * as "context" binding in the script's bindings and the output is received by the result of the 
 * evaluation. If the result of the evaluation is with type "String" it is parsed to boolean.
 * Because of lack of input and output outputs of scripts this handler initialized with 
 * one method:
 *  - {@link ConditionHandler#isSatisfied(Map)}
 */
public class ScriptConditionHandler extends ScriptHandler implements ConditionHandler {
    
    public ScriptConditionHandler(ScriptHandlerFactory scriptManager, Condition condition) {
        super(scriptManager, condition);
    }
    
    @Override
    public boolean isSatisfied(Map<String, Object> context) {
        // A failed evaluation or a missing engine yields Boolean.FALSE here, so the condition is
        // then not satisfied.
        Object result = evaluateScript(context);
        if (result instanceof String) {
            // Boolean.valueOf accepts only "true" in any letter case; any other text, such as
            // "yes" or "1", gives false.
            return Boolean.valueOf((String)result);
        } else if (result instanceof Boolean) {
            return ((Boolean)result).booleanValue();
        }
        // A null, numeric or other non-boolean result counts as not satisfied, so a script must
        // end in a boolean or boolean text.
        return false;
    }
}
