package com.zalnoren.mbs.impl.services.da.hdmapi.zones;

import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Topic codes 1 to 9 match the topic strings that HomeZoneEvent passes, so an implementation can
 * tell events apart without parsing the topic.
 */
public interface HomeZoneEventCreator {

    public static int TOPIC_HOME_ZONE_ADDED = 1;

    public static int TOPIC_HOME_ZONE_REMOVED = 2;

    public static int TOPIC_CHILD_ZONE_ADDED = 3;

    public static int TOPIC_CHILD_ZONE_REMOVED = 4;

    public static int TOPIC_HOME_ZONE_DEVICE_ADDED = 5;

    public static int TOPIC_HOME_ZONE_DEVICE_REMOVED = 6;

    public static int TOPIC_HOME_ZONE_NAME_CHANGED = 7;

    public static int TOPIC_HOME_ZONE_TYPE_CHANGED = 8;

    public static int TOPIC_HOME_ZONE_INTERNAL_FLAG_CHANGED = 9;

    /**
     * Creates and returns an OSGi {@link org.osgi.service.event.Event Event} from given properties.
     *
     * @param topic the fully qualified event topic name
     * @param topicCode the topic code
     * @param properties the properties to be send with the event
     * @return a new OSGi {@link org.osgi.service.event.Event Event}
     */
    public Event createHomeZoneEvent(String topic, int topicCode, Map properties);

}
