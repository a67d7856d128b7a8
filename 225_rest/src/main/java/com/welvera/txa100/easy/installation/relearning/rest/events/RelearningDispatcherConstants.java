package com.welvera.txa100.easy.installation.relearning.rest.events;

/**
 * Builds the REST topic tree by concatenation; every event level constant starts with a slash so
 * it appends as a new topic level.
 */
public final class RelearningDispatcherConstants {

    // Technical information of each EventTopic to be sent on REST
    /**
     * level of product in the topics tree
     */
    private static final String PRODUCT = "/product";

    /**
     * level of event in the topics tree
     */
    private static final String STARTED = "/STARTED";

    /**
     * level of event in the topics tree
     */
    private static final String STOPPED = "/STOPPED";

    /**
     * level of event in the topics tree
     */
    private static final String CANCELED = "/CANCELED";

    /**
     * level of event in the topics tree
     */
    private static final String FAILED = "/FAILED";

    /**
     * level of event in the topics tree
     */
    private static final String SKIPPED = "/SKIPPED";

    /**
     * level of event in the topics tree
     */
    private static final String FINISHED = "/FINISHED";

    /**
     * level of event in the topics tree
     */
    private static final String COUNT = "/COUNT";

    /**
     * common event sub tree topic on Rest
     */
    public static final String REST_TXA_100_TOPIC = "com/welvera/txa100";

    /**
     * common sub tree topic for relearning info.Event on REST
     */
    private static final String REST_RELEARNING_TOPIC = REST_TXA_100_TOPIC + "/relearning";

    /**
     * Indicate that the relearning sequence has started
     */
    public static final String REST_TOPIC_RELEARNING_STARTED = REST_RELEARNING_TOPIC + STARTED;

    /**
     * Indicate that the relearning sequence has stopped
     */
    public static final String REST_TOPIC_RELEARNING_STOPPED = REST_RELEARNING_TOPIC + STOPPED;

    /**
     * Indicate that the relearning sequence has been canceled
     */
    public static final String REST_TOPIC_RELEARNING_CANCELED = REST_RELEARNING_TOPIC + CANCELED;

    /**
     * Indicate that the relearning sequence has failed
     */
    public static final String REST_TOPIC_RELEARNING_FAILED = REST_RELEARNING_TOPIC + FAILED;

    /**
     * Indicate a relearning warning
     */
    public static final String REST_TOPIC_RELEARNING_WARNING = REST_RELEARNING_TOPIC + "/WARNING";

    /**
     * common sub tree topic for relearning product info. Event on REST
     */
    private static final String REST_RELEARNING_PRODUCT_TOPIC = REST_RELEARNING_TOPIC + PRODUCT;

    /**
     * topic indicating that the product relearning has finished
     */
    public static final String REST_TOPIC_RELEARNING_PRODUCT_FINISHED = REST_RELEARNING_PRODUCT_TOPIC + FINISHED;

    /**
     * common sub tree topic for relearning product scanning info. event on REST
     */
    private static final String REST_RELEARNING_SCANNING_TOPIC = REST_RELEARNING_TOPIC + "/scanning";

    /**
     * Topic indicating the number of products scanned
     */
    public static final String REST_TOPIC_RELEARNING_PRODUCT_SCANNED_COUNT = REST_RELEARNING_SCANNING_TOPIC + COUNT;

    /**
     * Topic indicating that the product scanning has been finished
     */
    public static final String REST_TOPIC_RELEARNING_PRODUCT_SCANNED_FINISHED = REST_RELEARNING_SCANNING_TOPIC + FINISHED;

    /**
     * Topic indicating that the product scanning has been canceled
     */
    public static final String REST_TOPIC_RELEARNING_PRODUCT_SCANNED_CANCELED = REST_RELEARNING_SCANNING_TOPIC + CANCELED;

    /**
     * Topic indicating that the product scanning has been skipped
     */
    public static final String REST_TOPIC_RELEARNING_PRODUCT_SCANNED_SKIPPED = REST_RELEARNING_SCANNING_TOPIC + SKIPPED;

    /**
     * common sub tree topic for relearning of all products in trusted products. Event on REST
     */
    private static final String REST_RELEARNING_TP_TOPIC = REST_RELEARNING_TOPIC + "/TP";

    /**
     * Indicate that the relearning sequence of all products in Tp has finished
     */
    public static final String REST_TOPIC_RELEARNING_TP_FINISHED = REST_RELEARNING_TP_TOPIC + FINISHED;

    /**
     * Indicate that relearning all products in Trusted products has started
     */
    public static final String REST_TOPIC_RELEARNING_TP_STARTED = REST_RELEARNING_TP_TOPIC + STARTED;

    /**
     * Indicate that relearning all products in Trusted products has been canceled
     */
    public static final String REST_TOPIC_RELEARNING_TP_CANCELED = REST_RELEARNING_TP_TOPIC + CANCELED;

    /**
     * common sub tree topic for RF relearning
     */
    private static final String REST_RELEARNING_RF_TOPIC = REST_RELEARNING_TOPIC + "Rf";

    /**
     * common sub tree topic for relearning RF product info. Event on REST
     */
    private static final String REST_RELEARNING_RF_PRODUCT_TOPIC = REST_RELEARNING_RF_TOPIC + PRODUCT;

    /**
     * topic indicating that the RF product relearning has finished
     */
    public static final String REST_TOPIC_RELEARNING_RF_PRODUCT_FINISHED = REST_RELEARNING_RF_PRODUCT_TOPIC + FINISHED;

    /**
     * common sub tree topic for relearning RF product. Event on REST
     */
    private static final String REST_RELEARNING_RF_SCANNING_TOPIC = REST_RELEARNING_RF_TOPIC + "/scanning";

    /**
     * Topic indicating that the RF product scanning has been finished
     */
    public static final String REST_TOPIC_RELEARNING_PRODUCT_RF_SCAN_FINISHED = REST_RELEARNING_RF_SCANNING_TOPIC + FINISHED;

    /**
     * Indicate that the RF relearning sequence has finished
     */
    public static final String REST_TOPIC_RELEARNING_RF_FINISHED = REST_RELEARNING_RF_TOPIC + FINISHED;

    /**
     * private Constructor to avoid using it.
     */
    private RelearningDispatcherConstants() {
    }
}
