package com.welvera.knxng.services.rest.installation.events;

/**
 * Gather all constants related to installation event dispatcher.
 *
 */
public final class InstallationDispatcherConstants {

    /**
     * Suffixes are appended to a base topic, for example "com/welvera/server/installation" +
     * "/ADDED" gives "com/welvera/server/installation/ADDED".
     */
    private static final String REMOVED = "/REMOVED";
    /**
     * UPDATED is shared by the installation and installer topics.
     */
    private static final String UPDATED = "/UPDATED";
    private static final String ADDED = "/ADDED";
    private static final String CLOSING = "/CLOSING";
    private static final String CLOSED = "/CLOSED";
    private static final String ERROR_CLOSING = "/ERROR_CLOSING";
    private static final String OPENING = "/OPENING";
    private static final String OPENED = "/OPENED";
    private static final String ERROR_OPENING = "/ERROR_OPENING";

    /**
     * Base topic for installation events; changing it renames every installation REST topic
     * clients subscribe to.
     */
    private static final String REST_SERVER_INSTALLATION_TOPIC = "com/welvera/server/installation";

    /**
     * Rest topic when a installation is added.
     */
    public static final String REST_TOPIC_INSTALLATION_ADDED = REST_SERVER_INSTALLATION_TOPIC + ADDED;

    /**
     * Rest topic when a installation is updated.
     */
    public static final String REST_TOPIC_INSTALLATION_UPDATED = REST_SERVER_INSTALLATION_TOPIC + UPDATED;

    /**
     * Rest topic when a installation is removed.
     */
    public static final String REST_TOPIC_INSTALLATION_REMOVED = REST_SERVER_INSTALLATION_TOPIC + REMOVED;

    /**
     * Rest topic when a current installation is being closed.
     */
    public static final String REST_TOPIC_INSTALLATION_CLOSING = REST_SERVER_INSTALLATION_TOPIC + CLOSING;

    /**
     * Rest topic when a current installation was closed.
     */
    public static final String REST_TOPIC_INSTALLATION_CLOSED = REST_SERVER_INSTALLATION_TOPIC + CLOSED;

    /**
     * Rest topic when a new installation is being opened.
     */
    public static final String REST_TOPIC_INSTALLATION_OPENING = REST_SERVER_INSTALLATION_TOPIC + OPENING;

    /**
     * Rest topic when a new installation is opened.
     */
    public static final String REST_TOPIC_INSTALLATION_OPENED = REST_SERVER_INSTALLATION_TOPIC + OPENED;

    /**
     * Rest topic when an error occurs during installation closing.
     */
    public static final String REST_TOPIC_INSTALLATION_ERROR_CLOSING = REST_SERVER_INSTALLATION_TOPIC + ERROR_CLOSING;

    /**
     * Rest topic when an error occurs during installation opening.
     */
    public static final String REST_TOPIC_INSTALLATION_ERROR_OPENING = REST_SERVER_INSTALLATION_TOPIC + ERROR_OPENING;
    
    /**
     * Separate base topic so installer updates do not match installation topic subscriptions.
     */
    private static final String REST_SERVER_INSTALLER_TOPIC = "com/welvera/server/installer";

    /**
     * Rest topic when a installer is updated.
     */
    public static final String REST_TOPIC_INSTALLER_UPDATED = REST_SERVER_INSTALLER_TOPIC + UPDATED;

    private InstallationDispatcherConstants() {
        // Hide utility class constructor.
    }
}
