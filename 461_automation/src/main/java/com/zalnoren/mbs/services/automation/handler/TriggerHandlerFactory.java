package com.zalnoren.mbs.services.automation.handler;

import com.zalnoren.mbs.services.automation.Handler;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface defines the signature of the service that is used by
 * the system to receive handler resources.
 * <p>
 * This is the one who actually knows when the trigger is invoked. 
 * This could be done through a timer, through a client and etc. 
 * The only thing defined here is when the trigger is invoked the trigger shall
 * inform the system through the very same service that has been registered
 * within the system.
 * <p>
 * The implementation of this service could check for some resource provided by
 * 3rd party to obtain the resource or to make sure it is properly operating.
 *
 */
@ConsumerType
public interface TriggerHandlerFactory extends Handler {

    /**
     * Trigger factories report TRIGGER by default; the handler that fires events is the
     * AutoCloseable returned by getHandler, not this factory.
     */
    @Override
    default Type getType() {
        return Type.TRIGGER;
    }

    /**
     * Obtains the handler that can receive the data needed from the handler to 
     * perform its job. It also receives a callback through which it will 
     * inform the system when the trigger is invoked.
     * <p>
     * The callback received by this method must not be used in the scope of
     * this method. The method itself should not be blocking. Otherwise, the
     * system may be unstable.
     * 
     * @param inputs
     *            A {@code Map} containing the inputs received from the
     *            preceding instructions. The {@code key} of each entry is the id
     *            of the input defined in the definition of the handler. The
     *            {@code value} is the actual link to the result of the input
     *            instruction that is bound to the instruction with which this
     *            handler is used.
     * @param cb
     *            Callback used to notify the events related with the state
     *            of the handler or when a triggering event occurs.
     * 
     * @return A special object implementing the {@link AutoCloseable} interface 
     * through which the resources used by the returned handler will also be 
     * closed. A handler will be returned by this method when there is no error.
     */
    AutoCloseable getHandler(Map<String, Object> inputs, TriggerHandlerCallback cb);
}
