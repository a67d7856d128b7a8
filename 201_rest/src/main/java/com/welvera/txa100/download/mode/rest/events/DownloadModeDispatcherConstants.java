/*
 * Builds the event topic strings used by the REST layer by joining a base path, an area segment
 * and an action suffix. For example, REST_DOWNLOADITEMS_TOPIC plus ADDED gives
 * "com/welvera/txa100/downloaditems/ADDED". Only the complete topic names, the base path and the
 * item prefix are public; the suffixes and the other prefixes stay private.
 */
package com.welvera.txa100.download.mode.rest.events;

public final class DownloadModeDispatcherConstants
{
    /**
     * Each suffix starts with a slash, so it can be appended straight onto a prefix with no
     * separator.
     */
    private static final String REMOVED = "/REMOVED";
    private static final String UPDATED = "/UPDATED";
    private static final String ADDED = "/ADDED";
    private static final String STARTED = "/STARTED";
    private static final String FINISHED = "/FINISHED";
    private static final String CANCELED = "/CANCELED";
    private static final String ERROR_PRODUCT_FULL = "/ERROR_PRODUCT_FULL";

    /**
     * The event handling constants (topic names)
     */
    public static final String REST_TXA_100_TOPIC = "com/welvera/txa100";

    /**
     * Downloader-level topics, e.g. "com/welvera/txa100/downloader/UPDATED".
     */
    private static final String REST_DOWNLOADER_TOPIC = REST_TXA_100_TOPIC + "/downloader";
    public static final String REST_TOPIC_DOWNLOADER_UPDATED = REST_DOWNLOADER_TOPIC + UPDATED;

    /**
     * Topics for a download run, e.g. "com/welvera/txa100/downloader/download/STARTED".
     */
    private static final String REST_DOWNLOADER_DOWNLOAD_TOPIC = REST_DOWNLOADER_TOPIC + "/download";
    public static final String REST_TOPIC_DOWNLOAD_STARTED = REST_DOWNLOADER_DOWNLOAD_TOPIC + STARTED;
    public static final String REST_TOPIC_DOWNLOAD_FINISHED = REST_DOWNLOADER_DOWNLOAD_TOPIC + FINISHED;
    public static final String REST_TOPIC_DOWNLOAD_CANCELED = REST_DOWNLOADER_DOWNLOAD_TOPIC + CANCELED;
    /**
     * Resolves to "com/welvera/txa100/downloader/download/ERROR_PRODUCT_FULL".
     */
    public static final String REST_TOPIC_DOWNLOAD_ERROR_PRODUCT_FULL = REST_DOWNLOADER_DOWNLOAD_TOPIC + ERROR_PRODUCT_FULL;

    /**
     * Public so the dispatcher can test topics by prefix; item topics look like
     * "com/welvera/txa100/downloaditems/ADDED".
     */
    public static final String REST_DOWNLOADITEMS_TOPIC = REST_TXA_100_TOPIC + "/downloaditems";
    public static final String REST_TOPIC_DOWNLOADITEMS_ADDED = REST_DOWNLOADITEMS_TOPIC + ADDED;
    public static final String REST_TOPIC_DOWNLOADITEMS_UPDATED = REST_DOWNLOADITEMS_TOPIC + UPDATED;
    /**
     * ADDED, UPDATED and REMOVED all share the item prefix, so a startsWith test on that prefix
     * matches all three.
     */
    public static final String REST_TOPIC_DOWNLOADITEMS_REMOVED = REST_DOWNLOADITEMS_TOPIC + REMOVED;

    /**
     * The private constructor keeps this constants-only class from being instantiated.
     */
    private DownloadModeDispatcherConstants()
    {
        // NOP
    }
}
