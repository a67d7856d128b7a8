package com.hg.osgi.fwk.utils.events;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a proxy class that adds:
 * <ul>
 * <li>logging when events are received</li>
 * </ul>
 * <b>clients shoud extends this instead of EventHandler to centralize the logging, for example</b>
 *
 */
public abstract class AbstractEventHandlerProxy implements EventHandler {

    /**
     * Logger is fixed to this class, not the subclass.
     */
    private final Logger log = LoggerFactory.getLogger(AbstractEventHandlerProxy.class);

    /**
     * This is the method passed to clients
     * 
     * @param event
     *            the event received
     */
    protected abstract void doHandleEvent(Event event);

    /**
     * Wraps every delivery with start and end debug logs and the elapsed milliseconds.
     */
    @Override
    public void handleEvent(Event event) {

        log.debug("[AbstractEventHandlerProxy] Start handling of event " + event);
        long time = System.currentTimeMillis();
        // Exceptions from the subclass skip the end log.
        doHandleEvent(event);
        log.debug("[AbstractEventHandlerProxy] End handling of event " + event + " on " + (System.currentTimeMillis() - time) + " milliseconds.");
    }
}
