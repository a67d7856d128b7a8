package com.welvera.txa100.easy.coupler.rest.events;

/**
 * Holds the topic names used when relaying coupler events; final with a private constructor so it
 * is never instantiated.
 */
public final class CouplerDispatcherConstants {

    private CouplerDispatcherConstants() {
    }

    /**
     * Base of the conflict topic only; REST_TXA_100_TOPIC carries the same text and is the base
     * for the other topics.
     */
    private static final String REST_TXA100_COUPLER_TOPIC = "com/welvera/txa100/coupler";

    /**
     * Appended to the base, giving "com/welvera/txa100/coupler/CONFLICT".
     */
    private static final String CONFLICT = "/CONFLICT";

    /**
     * REST Topic for coupler conflict.
     */
    public static final String REST_TOPIC_COUPLER_CONFLICT = REST_TXA100_COUPLER_TOPIC + CONFLICT;

    /**
     * REST Topic for coupler found.
     */
    public static final String REST_COUPLER_FOUND_TOPIC = "com/welvera/server/services/coupler/FOUND";

    /**
     * The Constant REST_TXA_100_TOPIC.
     */
    public static final String REST_TXA_100_TOPIC = "com/welvera/txa100";

    /**
     * The Constant REST_COUPLER_AVAILABLE_CHANGED.
     */
    public static final String REST_COUPLER_AVAILABLE_CHANGED = REST_TXA_100_TOPIC + "/couplerAvailableChanged";

    /**
     * The Constant REST_COUPLER_RESET_FACTORY_STARTED.
     */
    public static final String REST_COUPLER_RESET_FACTORY_STARTED = REST_TXA_100_TOPIC + "/couplerResetFactoryStarted";

    /**
     * The Constant REST_COUPLER_RESET_FACTORY_DONE.
     */
    public static final String REST_COUPLER_RESET_FACTORY_DONE = REST_TXA_100_TOPIC + "/couplerResetFactoryDone";

    /**
     * The Constant REST_COUPLER_RESET_FACTORY_FAIL.
     */
    public static final String REST_COUPLER_RESET_FACTORY_FAIL = REST_TXA_100_TOPIC + "/couplerResetFactoryFail";

    /**
     * The Constant COUPLER_STATUS.
     */
    public static final String COUPLER_STATUS = REST_TXA_100_TOPIC + "/couplerStatus";

    /**
     * The coupler ignored topic.
     */
    public static final String EVENT_COUPLER_IGNORED = REST_TXA_100_TOPIC + "/couplerIgnored";

    /**
     * The topic to inform about coupler not resolved.
     */
    public static final String EVENT_COUPLER_NOT_RESOLVED = REST_TXA_100_TOPIC + "/couplerNotResolved";

}
