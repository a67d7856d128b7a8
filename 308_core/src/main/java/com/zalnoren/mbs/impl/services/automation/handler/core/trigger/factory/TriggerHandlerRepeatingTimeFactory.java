/*
 * Publishes a trigger that fires repeatedly at a chosen frequency. The constructor sets the
 * inherited identity fields and a single required enumeration input, then freezes the input list.
 * The Timer comes from a service reference and the BundleContext from activate. Each getHandler
 * call passes both, with the callback and the inputs, to a new TriggerHandlerRepeatingTime.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.trigger.factory;

import com.zalnoren.mbs.impl.services.automation.handler.core.RepeatingTime;
import com.zalnoren.mbs.impl.services.automation.handler.core.trigger.TriggerHandlerRepeatingTime;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerCallback;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerFactory;
import com.zalnoren.util.timer.Timer;

import java.util.Collections;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true, service = TriggerHandlerFactory.class)
public class TriggerHandlerRepeatingTimeFactory extends RepeatingTime implements TriggerHandlerFactory {

    /**
     * The allowed values of the frequency enumeration, shown to users in this order.
     */
    private static final String[] FREQUENCY_OPTIONS = {"minutely", "hourly", "daily", "weekly", "monthly", "yearly"};

    protected Timer timer;
    private BundleContext context;

    public TriggerHandlerRepeatingTimeFactory() {
        uid = "trigger.RepeatingTime";
        name = "Repeating Time Trigger";
        description = "Triggers on repeating time event.";
        inputs.add(ParameterMetadata.enumeration("frequency", FREQUENCY_OPTIONS).name("Frequency").description(
                "Defines repeating time events based on interval of minute, hour, day, week, month or year.")
                .required(true));
        inputs = Collections.unmodifiableList(inputs);
    }

    @Activate
    protected void activate(BundleContext context) {
        this.context = context;
    }


    @Reference
    protected void setTimer(Timer timer) {
        this.timer = timer;
    }

    /**
     * Clears the field whichever Timer is passed in; it does not check that it matches the bound
     * one.
     */
    protected void unsetTimer(Timer timer) {
        this.timer = null;
    }

    @Override
    public AutoCloseable getHandler(Map<String, Object> inputValues, TriggerHandlerCallback callback) {
        // Hands the handler the Timer currently held, which is null while no Timer is bound.
        return new TriggerHandlerRepeatingTime(context, timer, callback, inputValues);
    }

}
