package com.hg.osgi.fwk.utils.events;

import java.util.List;

import org.osgi.service.event.Event;

/**
 * This interface gives the abstraction about event handling. It can be summarized in this way: you subscribe to one event, and you avoid being too fast regarding
 * to processing if you need to maintain a state by only taking care of one event each time (dependant of your logic).
 * 
 * 
 */
public interface BlockingEventHandler {

    /**
     * Call when you want to _wait_ for the events prior to continue.
     * 
     * @throws EventNotReceivedException
     */
    void waitForBarrier() throws EventNotReceivedException;

    /**
     * Call when you want to _wait_ for the events prior to continue.
     * 
     * @param nbSeconds
     *            the nb of seconds you want to wait for
     * @throws EventNotReceivedException
     */
    void waitForBarrier(int nbSeconds) throws EventNotReceivedException;

    /**
     * Get the events received by this EventHandler.
     * 
     * @return the events received
     */
    List<Event> getEvents();

}
