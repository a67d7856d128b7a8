package com.zalnoren.mbs.services.automation.handler.core;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Defines constants related to the Event trigger.
 */
@ProviderType
public interface EventConstants {

    /*
     * Unique identifier defined for the handler that triggers when an event is 
     * posted to the OSGi framework. 
     */
    public static final String EVENT_TRIGGER_UID = "trigger.Event";

    /*
     * Defines the name of the input used for specifying the event topic to 
     * which the handler has to subscribe for events.
     */
    public static final String EVENT_TOPIC_FILTER = "topicFilter";

    /*
     * Defines the name of the input used for specifying the properties of the 
     * event that have to be matched with the properties
     * of each event published to the specified topic.
     */
    public static final String EVENT_PROPERTIES_FILTER = "propertiesFilter";

    /*
     * Defines the name of the output that contains the topic of the 
     * received event.
     */
    public static final String EVENT_TOPIC = "topic";

    /*
     * Defines the name of the output that contains the properties of the 
     * received event.
     */
    public static final String EVENT_PROPERTIES = "properties";
}
