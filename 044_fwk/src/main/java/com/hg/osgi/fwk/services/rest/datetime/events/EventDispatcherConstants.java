package com.hg.osgi.fwk.services.rest.datetime.events;

/**
 * EventDispatcherConstants.
 *
 */
public final class EventDispatcherConstants {

    /**
     * Suffix of the updated topics.
     */
    private static final String UPDATED = "/UPDATED";

    /** REST_SERVER_TOPIC. */
    private static final String REST_SERVER_TOPIC = "com/welvera/server";

    /** REST_SERVER_NTP_TOPIC. */
    private static final String REST_SERVER_NTP_TOPIC = REST_SERVER_TOPIC + "/ntpserver";

    /**
     * REST topic for notify about updated ntpservers.
     */
    public static final String REST_TOPIC_NTP_UPDATED = REST_SERVER_NTP_TOPIC + UPDATED;

    /** REST_SERVER_DATE_CONF_TOPIC. */
    private static final String REST_SERVER_DATE_CONF_TOPIC = REST_SERVER_TOPIC + "/dateconfiguration";

    /**
     * REST topic for notify about updated DateConfiguration.
     */
    public static final String REST_TOPIC_DATE_CONF_UPDATED = REST_SERVER_DATE_CONF_TOPIC + UPDATED;

    /**
     * Private constructor of final class.
     */
    private EventDispatcherConstants() {
        // prevent instantiating
    }
}
