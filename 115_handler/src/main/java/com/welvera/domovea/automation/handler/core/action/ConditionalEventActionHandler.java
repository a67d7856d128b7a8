/*
 * Evaluates a configured JavaScript condition against the rule context and posts one of two OSGi
 * events, choosing the topic by the outcome. The constructor reads and checks condition,
 * eventTopicTrue and eventTopicFalse from the module configuration, then stores the rule UID and
 * the factory. execute builds the event properties, calls evaluateScript, and posts the event
 * through whatever EventAdmin the factory returns at that moment. Any failure to evaluate counts
 * as false, so the false topic is posted rather than nothing.
 */
package com.welvera.domovea.automation.handler.core.action;

import com.welvera.domovea.automation.handler.core.ActionHandlerFactory;
import com.welvera.domovea.automation.handler.type.action.ConditionalEventActionConstants;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngine;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.config.core.Configuration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class ConditionalEventActionHandler extends AbstractActionHandler implements ConditionalEventActionConstants {

    /**
     * Supplies both the script engine and the EventAdmin, and both are looked up again on every
     * execute.
     */
    private ActionHandlerFactory actionHandlerFactory;

    private String condition;
    private String eventTopicTrue;
    private String eventTopicFalse;
    private String ruleUID;

    public ConditionalEventActionHandler(Action action, String ruleUID, ActionHandlerFactory actionHandlerFactory) {
        super(action);

        verifyConfigurationModule(action.getConfiguration());

        if (ruleUID == null)
            throw new IllegalArgumentException(getMessageForParameterNull("ruleUID"));
        this.ruleUID = ruleUID;

        if (actionHandlerFactory == null)
            throw new IllegalArgumentException(getMessageForParameterNull("actionHandlerFactory"));
        this.actionHandlerFactory = actionHandlerFactory;
    }

    /**
     * Each key must be present. A value that is not a String fails the cast with
     * ClassCastException before the null check is reached.
     */
    private void verifyConfigurationModule(Configuration configuration) {
        condition = ((String) configuration.get("condition"));
        if (condition == null) {
            throw new IllegalArgumentException(getMessageForParameterNull("condition"));
        }

        eventTopicTrue = ((String) configuration.get("eventTopicTrue"));
        if (eventTopicTrue == null) {
            throw new IllegalArgumentException(getMessageForParameterNull("eventTopicTrue"));
        }

        eventTopicFalse = ((String) configuration.get("eventTopicFalse"));
        if (eventTopicFalse == null) {
            throw new IllegalArgumentException(getMessageForParameterNull("eventTopicFalse"));
        }
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> context) {
        logger.debug("{}: Execution to post an event . At module: {}", new Date(), module.getId());
        Map<String, Object> allProperties = new HashMap<String, Object>();
        allProperties.put("rule.uid", ruleUID);
        allProperties.put("module.uid", module.getId());

        // For example, with the condition "x > 3", a context of x = 5 posts eventTopicTrue. With x
        // = 2, or with a script error, eventTopicFalse is posted instead.
        boolean resultEvaluateScript = evaluateScript(context);
        Event event = resultEvaluateScript ? new Event(eventTopicTrue, allProperties)
                : new Event(eventTopicFalse, allProperties);

        EventAdmin eventAdmin = actionHandlerFactory.getEventAdmin();
        if (eventAdmin != null) {
            // postEvent delivers asynchronously, so execute returns without waiting for the
            // handlers to run.
            eventAdmin.postEvent(event);
        } else {
            logger.warn(
                    "{}: Can't post event because there is no available EventAdmin service. At module: {}",
                    new Date(), module.getId());
        }

        // The action produces no outputs.
        return null;

    }

    private boolean evaluateScript(Map<String, ?> context) {
        boolean result = false;
        OSGiScriptEngine scriptEngine = actionHandlerFactory.getEngine("JavaScript");

        if (scriptEngine != null) {
            try {
                Bindings bindings = scriptEngine.createBindings();

                // Each context entry becomes a script variable under its context key.
                if (context != null && bindings != null) {
                    bindings.putAll(context);
                }
                Object resultEval = scriptEngine.eval(condition, bindings);
                // Only a Boolean result counts, so a string "true" or a number evaluates as false.
                result = resultEval instanceof Boolean ? (boolean) resultEval
                        : false;

            }
           catch (IllegalArgumentException | ScriptException e) {
            	// Evaluation errors are logged together with the condition text and leave the
            	// result false.
            	logger.error("Failed to evaluate the script: {}",
                        condition, e);
			}
        } else {
        	logger.error("Failed getting the Script Engine.");
        }
        return result;
    }
}
