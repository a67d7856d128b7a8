/*
 * Publishes sun-position triggers and shares one set of coordinates, read from the
 * "SunPositionLocation" configuration, among all of its handlers. Coordinate parsing comes from
 * SunPosition.modified, which fills latitude, longitude and configurationUpdated. Each handler it
 * creates is kept in a set, so a configuration change can call updateTriggerState on every live
 * handler; a handler removes itself through handlerClosed when closed. deactivate empties and
 * drops the set.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.trigger.factory;

import com.zalnoren.mbs.impl.services.automation.handler.core.SunPosition;
import com.zalnoren.mbs.impl.services.automation.handler.core.trigger.TriggerHandlerSunPosition;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerCallback;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerFactory;
import com.zalnoren.util.timer.Timer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true, service = TriggerHandlerFactory.class, configurationPid = "SunPositionLocation")
public class TriggerHandlerSunPositionFactory extends SunPosition implements TriggerHandlerFactory {

    protected Timer timer;
    private BundleContext context;

    /**
     * Holds the live handlers so that coordinate updates reach them.
     */
    private Set<TriggerHandlerSunPosition> handlers;

    public TriggerHandlerSunPositionFactory() {
        uid = "trigger.SunPosition";
        name = "Sun Position Trigger";
        description = "Triggers at time relative to sunrise or sunset.";
        // The inherited input list is frozen here; this class adds no entries of its own.
        inputs = Collections.unmodifiableList(inputs);

        handlers = new HashSet<>();
    }

    @Activate
    protected void activate(BundleContext context, Map<String, Object> config) {
        this.context = context;
        // Calls the superclass version directly, so no handler update runs on activation.
        super.modified(config);
    }

    @Override
    @Modified
    protected void modified(Map<String, Object> config) {
        super.modified(config);
        // Handlers are updated only when the superclass reports a coordinate change.
        if (configurationUpdated) {
            handlers.forEach(h -> h.updateTriggerState(latitude, longitude));
        }
    }

    @Deactivate
    protected void deactivate() {
        // The null check makes a repeated deactivate do nothing.
        if (handlers != null) {
            handlers.clear();
            handlers = null;
        }
    }


    @Reference
    protected void setTimer(Timer timer) {
        this.timer = timer;
    }

    protected void unsetTimer(Timer timer) {
        if (this.timer == timer) {
            this.timer = null;
        }
    }

    @Override
    public AutoCloseable getHandler(Map<String, Object> inputValues, TriggerHandlerCallback callback) {
        // Each handler starts from the coordinates loaded at this moment and keeps this factory so
        // it can deregister itself.
        TriggerHandlerSunPosition handler =
                new TriggerHandlerSunPosition(context, timer, callback, inputValues, latitude, longitude, this);
        handlers.add(handler);
        return handler;
    }


    /**
     * Called from the handler's close, so that later configuration changes no longer reach it.
     */
    public void handlerClosed(TriggerHandlerSunPosition handler) {
        handlers.remove(handler);
    }

}
