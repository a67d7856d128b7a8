package com.zalnoren.mbs.services.websockets.events.endpoint;

import org.osgi.service.event.Event;

/**
 * This interface is used for serialization of EventAdmin events for the purpose of sending them remotely.
 * 
 */
public interface RemoteEventPushSerializer {
    
    /**
     * This method transforms the provided event to remote representation, which is sent as message to appropriate
     * subscription id.
     * 
     * @param event the {@link Event} object to be transformed
     * @param seq the sequence number of the event - to be used for ordering remote messages
     * @param subscriptionId the subscriptionId unique for the subscription - may be used for debugging purposes -
     * log parsing mapping subscription with events posted
     * @return the serialized result, sent remotely
     */
    public String serializeEvent(Event event, int seq, String subscriptionId);
    
}
