/*
 * Connects one trigger instruction's handler callbacks to its owning rule. resolved activates the
 * rule for this instruction, and unresolved deactivates it with the UNRESOLVED state and a
 * description. triggered wraps the handler's outputs in a Trigger task and hands it to
 * rule.execute. The Trigger constructor builds the output map on the calling thread, and run later
 * passes that map to rule.run.
 */
package com.zalnoren.mbs.impl.services.automation.core;

import com.zalnoren.mbs.services.automation.RuleStatus;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerCallback;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerHandlerCallbackImpl implements TriggerHandlerCallback
{
    private final RuleImpl rule;
    private final String instructionId;

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Override
    public void resolved()
    {
        rule.activate(instructionId);
    }

    @Override
    public void unresolved(String description)
    {
        rule.deactivate(RuleStatus.State.UNRESOLVED, instructionId, description);
    }

    protected TriggerHandlerCallbackImpl(String instructionId, RuleImpl rule)
    {
        this.instructionId = instructionId;
        this.rule = rule;
    }

    @Override
    public void triggered(Map<String, Object> outputs)
    {
        // The Trigger constructor runs here, before execute, so the output map is built on the
        // caller's thread; the debug line is logged only after the hand-off.
        rule.execute(new Trigger(outputs));
        logger.debug("[Rule {}] Trigger '{}' is triggered.", rule.getUID(), instructionId);
    }

    private class Trigger implements Runnable
    {
        private final Map<String, Object> outputs;

        private Trigger(Map<String, Object> outputs)
        {
            Map<String, Object> instructionOutput = new HashMap<>();
            // Outputs are collected into a fresh map through the rule, so the task never holds the
            // handler's own map.
            rule.addInstructionOutputToContext(instructionId, outputs, instructionOutput);
            this.outputs = instructionOutput;

            // The timestamp is read from the raw outputs, not the built map; if it is missing or
            // not a Long (for example an Integer 5), the current millis is used, so rule.run
            // always sees a Long that overwrites any copied value.
            Object timestamp = outputs.get("timestamp");
            if( !(timestamp instanceof Long) )
            {
                timestamp = System.currentTimeMillis();
            }
            this.outputs.put("timestamp", timestamp);
        }

        @Override
        public void run()
        {
            rule.run(outputs);
        }
    }
}
