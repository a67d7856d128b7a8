package com.zalnoren.mbs.services.automation.handler;

import com.zalnoren.mbs.services.automation.Handler;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface represents the signature of the service that is used by the
 * system in order to check whether the condition is satisfied.
 * <p>
 * It is used to generically represent a condition for an system to be
 * executed. The actual implementation of the this service defines the
 * conditions.
 *
 */
@ConsumerType
public interface ConditionHandler extends Handler {

    /**
     * Condition handlers report CONDITION by default, which is how the system tells them from
     * actions and triggers sharing the Handler contract.
     */
    @Override
    default Type getType() {
        return Type.CONDITION;
    }

    /**
     * The handler logic defines the condition that it is checking. If that
     * condition is satisfied the returned result is {@code true}. If the
     * condition is not satisfied - {@code false}.
     * 
     * @param inputs
     *            A {@code Map} containing the inputs received from the
     *            preceding instructions. The {@code key} of each entry is the id
     *            of the input defined in the definition of the handler. The
     *            {@code value} is the actual link to the result of the input
     *            instruction that is bound to the instruction with which this
     *            handler is used.
     * @param variables
     *            A {@code Map} containing variables defined as input for this
     *            instruction. The {@code key} is the variable name. The
     *            {@code value} is the actual variable value saved in the system
     *            variables.
     * 
     * @return Value indicating whether the condition specified by that handler
     *         is satisfied. If that condition is satisfied the returned result
     *         is {@code true}. If the condition is not satisfied - {@code false}.
     */
    boolean isSatisfied(Map<String, Object> inputs, Map<String, Object> variables) throws Exception;
}
