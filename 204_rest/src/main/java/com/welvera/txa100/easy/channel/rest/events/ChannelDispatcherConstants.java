/*
 * Holds the topic strings for channel events republished over REST, all built under one root
 * prefix; the class cannot be instantiated.
 */
package com.welvera.txa100.easy.channel.rest.events;

public final class ChannelDispatcherConstants {

    private static final String ADDED = "/ADDED";
    private static final String REMOVED = "/REMOVED";
    private static final String UPDATED = "/UPDATED";

    /**
     * Topics are built by appending, e.g. REST_TOPIC_CHANNEL_ADDED is
     * "com/welvera/txa100/channel/ADDED".
     */
    public static final String REST_TXA_100_TOPIC = "com/welvera/txa100";
    /**
     * Private intermediate prefix; only the composed topics are public.
     */
    private static final String REST_CHANNEL_TOPIC = REST_TXA_100_TOPIC + "/channel";
    public static final String REST_TOPIC_CHANNEL_ADDED = REST_CHANNEL_TOPIC + ADDED;
    public static final String REST_TOPIC_CHANNEL_REMOVED = REST_CHANNEL_TOPIC + REMOVED;
    public static final String REST_TOPIC_CHANNEL_UPDATED = REST_CHANNEL_TOPIC + UPDATED;

    private static final String REST_CHANNEL_PARAMETER_TOPIC = REST_TXA_100_TOPIC + "/channelparameter";
    /**
     * Uses the literal suffix rather than UPDATED, giving the same string
     * "com/welvera/txa100/channelparameter/UPDATED".
     */
    public static final String REST_CHANNEL_PARAMETER_UPDATED = REST_CHANNEL_PARAMETER_TOPIC + "/UPDATED";

    private ChannelDispatcherConstants() {

    }
}
