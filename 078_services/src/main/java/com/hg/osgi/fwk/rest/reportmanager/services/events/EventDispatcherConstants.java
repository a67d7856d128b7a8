/*
 * Holds the OSGi EventAdmin topic for report progress events; it is never instantiated.
 */
package com.hg.osgi.fwk.rest.reportmanager.services.events;

public final class EventDispatcherConstants {

    //EVENTS
    /** Progress event topic */
    public  static final String EVENT_PROGRESS = "com/welvera/txa100/reportgenerator/event/progress";

    private EventDispatcherConstants() {
    }
}
