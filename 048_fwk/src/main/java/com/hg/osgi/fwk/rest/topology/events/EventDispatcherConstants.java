/*
 * Holds the event topic names used by the topology event dispatcher; the updated topic is the
 * shared prefix plus UPDATED.
 */
package com.hg.osgi.fwk.rest.topology.events;

/**
 * Define Event Datas
 */
public class EventDispatcherConstants {

    private EventDispatcherConstants() {
        //hide default constructor
    }

    public static final String TOPOLOGY_TOPIC_PREFIX = "com/welvera/txa100/topology/";
    public static final String TOPOLOGY_TOPIC_UPDATED = TOPOLOGY_TOPIC_PREFIX + "UPDATED";
}
