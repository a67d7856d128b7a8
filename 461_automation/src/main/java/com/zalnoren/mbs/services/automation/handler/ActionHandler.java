package com.zalnoren.mbs.services.automation.handler;

import com.zalnoren.mbs.services.automation.Handler;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface represents the signature of the service that is used by the
 * system in order to execute an action.
 * <p>
 * This is a generic way an automation-rule to affect the outside world. The
 * actual execution is defined in the implementation of this interface so any
 * action could be executed.
 *
 */
@ConsumerType
public interface ActionHandler extends Handler {

    /**
     * Action handlers report ACTION by default, so implementers only write execute; overriding
     * this would make the system classify the handler as another kind.
     */
    @Override
    default Type getType() {
        return Type.ACTION;
    }

    /**
     * Performs the action defined through this handler. This method is
     * blocking. It will return only after the action is executed. In case of
     * any problems with its execution an exception should be thrown.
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
     * @throws Exception
     *             In case of any errors during the execution of the handler.
     */
    void execute(Map<String, Object> inputs, Map<String, Object> variables) throws Exception;
}
