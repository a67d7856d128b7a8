/*
 * Turns device event handling off when product relearning starts by calling deactivate on the
 * EventHandlerActivator. That activator is shared with RelearningFinishedEventHandler, which calls
 * activate in a finally block once relearning finishes, fails or is canceled.
 */
package com.welvera.txa100.device.eventhandler.impl.installation;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.txa100.device.eventhandler.impl.activator.EventHandlerActivator;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.Event;

/**
 * Handler for relearn started event. Deactivates the device event handlers
 * while relearning.
 */
public class RelearningStartedEventHandler implements TopicsEventHandler
{
    private static final Collection<String> TOPICS = Arrays
            .asList("com/welvera/knxng/services/product/ProductEvent/RELEARNING/STARTED");

    private EventHandlerActivator eventHandlerActivator;

    public RelearningStartedEventHandler(
            EventHandlerActivator eventHandlerActivator)
    {
        this.eventHandlerActivator = eventHandlerActivator;
    }

    @Override
    public void handleEvent(Event event)
    {
        // Nothing here undoes this, so handlers stay deactivated until one of the relearning end
        // topics arrives.
        eventHandlerActivator.deactivate();

    }

    @Override
    public Collection<String> getTopics()
    {
        return TOPICS;
    }

}
