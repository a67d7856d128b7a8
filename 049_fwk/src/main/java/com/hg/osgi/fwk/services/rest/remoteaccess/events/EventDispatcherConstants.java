package com.hg.osgi.fwk.services.rest.remoteaccess.events;

public final class EventDispatcherConstants {

    /** The Constant UPDATED. */
    final static String UPDATED = "/UPDATED";

    /** The Constant REST_SERVER_TOPIC. */
    private final static String REST_SERVER_TOPIC = "com/welvera/server";

    /** The Constant REST_REMOTE_ACCESS_TOPIC. */
    private final static String REST_REMOTE_ACCESS_TOPIC = REST_SERVER_TOPIC + "/remoteaccess";

    /**
     * Built as server topic + "/remoteaccess" + UPDATED. UPDATED carries its own leading slash, so
     * none is added here.
     */
    public final static String REST_REMOTE_ACCESS_TOPIC_UPDATED = REST_REMOTE_ACCESS_TOPIC + UPDATED;

    /**
     * Instantiates a new remote access event dispatcher constants.
     */
    private EventDispatcherConstants() {

    }
}
