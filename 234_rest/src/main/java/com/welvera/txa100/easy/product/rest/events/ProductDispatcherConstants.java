package com.welvera.txa100.easy.product.rest.events;

/**
 * REST event topics, all built under REST_TXA_100_TOPIC; clients subscribe to these exact strings.
 */
public final class ProductDispatcherConstants {

    private static final String PRODUCT = "/product";
    private static final String REMOVED = "/REMOVED";
    private static final String UPDATED = "/UPDATED";
    private static final String ADDED = "/ADDED";
    private static final String HARD_RESET_ENDED = "/HARDRESETENDED";
    private static final String HARD_RESET_FAILED = "/HARDRESETFAILED";
    /**
     * Event administration prefix topic.
     */
    public static final String REST_TXA_100_TOPIC = "com/welvera/txa100";

    /**
     * Evaluates to "com/welvera/txa100/product", the parent of every product topic below.
     */
    private static final String REST_PRODUCT_TOPIC = REST_TXA_100_TOPIC + PRODUCT;

    /**
     * The added product topic.
     */
    public static final String REST_TOPIC_PRODUCT_ADDED = REST_PRODUCT_TOPIC + ADDED;

    /**
     * The updated product topic.
     */
    public static final String REST_TOPIC_PRODUCT_UPDATED = REST_PRODUCT_TOPIC + UPDATED;

    /**
     * The removed product topic.
     */
    public static final String REST_TOPIC_PRODUCT_REMOVED = REST_PRODUCT_TOPIC + REMOVED;

    /**
     * The discovered product topic.
     */
    public static final String REST_TOPIC_PRODUCT_DISCOVERED = REST_PRODUCT_TOPIC + "/NEWDISCOVEREDPRODUCT";

    /**
     * The hard reset ended product topic.
     */
    public static final String REST_TOPIC_HARD_RESET_ENDED = REST_PRODUCT_TOPIC + HARD_RESET_ENDED;

    /**
     * The hard reset failed product topic.
     */
    public static final String REST_TOPIC_HARD_RESET_FAILED = REST_PRODUCT_TOPIC + HARD_RESET_FAILED;

    /**
     * The hard reset unknow RF ended product topic.
     */
    public static final String REST_TOPIC_HARD_RESET_UNKNOW_RF_ENDED = REST_PRODUCT_TOPIC + "/HARDRESETUNKNOWNRFENDED";

    /**
     * The hard reset unknow RF failed because more than one product has been detected product topic.
     */
    public static final String REST_TOPIC_HARD_RESET_UNKNOW_RF_FAILED_MORE_THAN_ONE_PRODUCT_DETECTED =
            REST_PRODUCT_TOPIC + "/HARDRESETUNKNOWNRFMORETHANONEPRODUCTDETECTEDFAILED";

    /**
     * The hard reset unknow RF failed because no product has been detected product topic.
     */
    public static final String REST_TOPIC_HARD_RESET_UNKNOW_RF_FAILED_NO_PRODUCT_DETECTED = REST_PRODUCT_TOPIC + "/HARDRESETUNKNOWNRFNOPRODUCTDETECTEDFAILED";

    /**
     * The hard reset unknow TP ended product topic.
     */
    public static final String REST_TOPIC_HARD_RESET_UNKNOW_TP_ENDED = REST_PRODUCT_TOPIC + "/HARDRESETUNKNOWNTPENDED";

    /**
     * The products found on bus topic.
     */
    public static final String REST_PRODUCT_FOUND_ON_BUS = REST_TXA_100_TOPIC + "/knxInstallationOk";

    /**
     * The products not found on bus topic.
     */
    public static final String REST_PRODUCT_NOT_FOUND_ON_BUS = REST_TXA_100_TOPIC + "/knxInstallationNotOk";

    /**
     * Constants holder only; not instantiable.
     */
    private ProductDispatcherConstants() {
    };

}
