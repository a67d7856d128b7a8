package com.hg.osgi.fwk.services.rest.system.events;

/**
 * This is used to find all topics in the internal OSGi fw and translate them
 * in appropriate REST topics.
 * <p>
 * Communicate relative events to the REST API.
 */
public final class EventDispatcherConstants {
    //prevent instanciation
    private EventDispatcherConstants() {
    }

    /**
     * This section defines the topics corresponding to NetworkEvents.
     */
    public static final String ADDED = "/ADDED";
    /**
     * Each value starts with a slash so it can be appended directly to a topic root.
     */
    public static final String UPDATED = "/UPDATED";
    public static final String CONNECTED = "/CONNECTED";
    public static final String DISCONNECTED = "/DISCONNECTED";
    public static final String REMOVED = "/REMOVED";
    public static final String ENABLED = "/ENABLED";
    public static final String DISABLED = "/DISABLED";
    public static final String LINKED = "/LINKED";
    public static final String UNLINKED = "/UNLINKED";

    /**
     * Used in topic definition to report a global change.
     */
    private static final String CHANGED = "/CHANGED";

    /**
     * Used in topic definitions to define logical state UP.
     */
    private static final String UP = "/UP";

    /**
     * Used in topic definitions to define logical state Down.
     */
    private static final String DOWN = "/DOWN";

    /**
     * Root of every REST topic built here; changing it renames all the public topics below.
     */
    private static final String REST_SERVER_TOPIC = "com/welvera/server";

    private static final String REST_LEDS_TOPIC = REST_SERVER_TOPIC + "/leds";
    /**
     * Gives "com/welvera/server/leds/CHANGED".
     */
    public static final String REST_LEDS_TOPIC_CHANGED = REST_LEDS_TOPIC + CHANGED;

    private static final String REST_NETWORKSWITCH_TOPIC = REST_SERVER_TOPIC + "/networkswitch";
    public static final String REST_NETWORKSWITCH_TOPIC_CHANGED = REST_NETWORKSWITCH_TOPIC + CHANGED;

    private static final String REST_FRONTSWITCH_TOPIC = REST_SERVER_TOPIC + "/frontswitch";
    public static final String REST_FRONTSWITCH_TOPIC_CHANGED = REST_FRONTSWITCH_TOPIC + CHANGED;

    private static final String REST_HOSTNAME_TOPIC = REST_SERVER_TOPIC + "/hostname";
    public static final String REST_HOSTNAME_CHANGED = REST_HOSTNAME_TOPIC + CHANGED;

    private static final String REST_POWERSOURCE_TOPIC = REST_SERVER_TOPIC + "/powersource";
    /**
     * Power source reports logical UP and DOWN states rather than a single CHANGED topic.
     */
    public static final String REST_POWERSOURCE_UP = REST_POWERSOURCE_TOPIC + UP;
    public static final String REST_POWERSOURCE_DOWN = REST_POWERSOURCE_TOPIC + DOWN;

    private static final String REST_NETWORKINTERFACE_TOPIC = REST_SERVER_TOPIC + "/networkinterface";
    /**
     * Network interface topics share one root and differ only by suffix, e.g.
     * "com/welvera/server/networkinterface/ADDED".
     */
    public static final String REST_NETWORKINTERFACE_TOPIC_ADDED = REST_NETWORKINTERFACE_TOPIC + ADDED;
    public static final String REST_NETWORKINTERFACE_TOPIC_UPDATED = REST_NETWORKINTERFACE_TOPIC + UPDATED;
    public static final String REST_NETWORKINTERFACE_TOPIC_CONNECTED = REST_NETWORKINTERFACE_TOPIC + CONNECTED;
    public static final String REST_NETWORKINTERFACE_TOPIC_DISCONNECTED = REST_NETWORKINTERFACE_TOPIC + DISCONNECTED;
    public static final String REST_NETWORKINTERFACE_TOPIC_REMOVED = REST_NETWORKINTERFACE_TOPIC + REMOVED;

}
