/*
 * Defines the shared event topics and string keys for the product services, in a holder that
 * cannot be instantiated. Most topics join a family prefix under the services/product/ root with a
 * status word from the private suffix fields, so a publisher and a subscriber get identical text
 * only by using these fields. Most families end their prefix with a slash and add one level, but
 * several master-reset and step topics join their words with no slash. The remaining fields hold
 * property keys, configuration type names, fixed lengths and timer settings.
 */
package com.welvera.easy.product.constants;

public class ProductConstants {

    /**
     * Private status words appended to the prefixes below. Changing one changes only the topics
     * that reference the field; some lines spell "FAILED" or "CANCELED" as literals and would not
     * follow.
     */
    private static final String FINISHED = "FINISHED";
    private static final String ADDED = "ADDED";
    private static final String REMOVED = "REMOVED";
    private static final String RESET = "RESET";
    private static final String UPDATED = "UPDATED";
    private static final String CANCELED = "CANCELED";
    private static final String STARTED = "STARTED";
    private static final String FAILED = "FAILED";
    private static final String WARNING = "WARNING";
    private static final String BLACKLISTED = "BLACKLISTED";
    private static final String DOWNLOAD = "DOWNLOAD";
    private static final String SKIPPED = "SKIPPED";

    /**
     * Every product event topic starts with this prefix and ends with a slash. For example,
     * PRODUCT_ADDED_TOPIC is "com/welvera/knxng/services/product/ProductEvent/ADDED".
     */
    public static final String PRODUCT_TOPIC_PREFIX = "com/welvera/knxng/services/product/" + "ProductEvent" + "/";
    public static final String PRODUCT_ADDED_TOPIC = PRODUCT_TOPIC_PREFIX + ADDED;
    public static final String PRODUCT_REMOVED_TOPIC = PRODUCT_TOPIC_PREFIX + REMOVED;
    public static final String PRODUCT_RESET_TOPIC = PRODUCT_TOPIC_PREFIX + RESET;
    public static final String PRODUCT_UPDATED_TOPIC = PRODUCT_TOPIC_PREFIX + UPDATED;
    /**
     * RESTARTED, REPLACE and DUPLICATE have no private suffix field, so their words are written
     * inline.
     */
    public static final String PRODUCT_RESTARTED_TOPIC = PRODUCT_TOPIC_PREFIX + "RESTARTED";
    public static final String PRODUCT_REPLACE_TOPIC = PRODUCT_TOPIC_PREFIX + "REPLACE";
    public static final String PRODUCT_DUPLICATE_TOPIC = PRODUCT_TOPIC_PREFIX + "DUPLICATE";
    public static final String PRODUCT_BLACKLISTED = PRODUCT_TOPIC_PREFIX + BLACKLISTED;
    /**
     * Nested one level under the blacklisted topic, giving prefix + "BLACKLISTED/LOADED".
     */
    public static final String PRODUCT_BLACKLISTED_LOADED = PRODUCT_BLACKLISTED + "/" + "LOADED";
    public static final String PRODUCT_FACTORY_RESET_RETRY_FROM_FRONT = PRODUCT_TOPIC_PREFIX + "RESETRETRYFROMFRONT";
    public static final String PRODUCT_DOWNLOAD_TOPIC = PRODUCT_TOPIC_PREFIX + DOWNLOAD;
    /**
     * Yields prefix + "DOWNLOAD_INSTALLATION/STARTED". The underscore join makes
     * DOWNLOAD_INSTALLATION its own level beside DOWNLOAD, not a child of it.
     */
    public static final String DOWNLOAD_INSTALLATION_STARTED_TOPIC = PRODUCT_TOPIC_PREFIX + DOWNLOAD + "_INSTALLATION" + "/" + STARTED;
    public static final String DOWNLOAD_INSTALLATION_FINISHED_TOPIC = PRODUCT_TOPIC_PREFIX + DOWNLOAD + "_INSTALLATION" + "/" + FINISHED;
    /**
     * A bare word, not a topic. It is the stem for the master reset topics and for the UNKNOWNRF
     * and UNKNOWNTP names.
     */
    public static final String PRODUCT_MASTERRESET = "MASTERRESET";
    /**
     * Concatenates with no separator, giving "MASTERRESETUNKNOWNRF". The topic on the next line is
     * prefix + that word, a sibling of the MASTERRESET/ level rather than a child of it.
     */
    public static final String PRODUCT_MASTERRESET_UNKNOWRF = PRODUCT_MASTERRESET  + "UNKNOWNRF";
    public static final String PRODUCT_MASTERRESET_UNKNOWRF_TOPIC = PRODUCT_TOPIC_PREFIX + PRODUCT_MASTERRESET_UNKNOWRF;
    public static final String PRODUCT_MASTERRESET_UNKNOW_TP = PRODUCT_MASTERRESET  + "UNKNOWNTP";
    public static final String PRODUCT_MASTERRESET_UNKNOW_TP_TOPIC = PRODUCT_TOPIC_PREFIX + PRODUCT_MASTERRESET_UNKNOW_TP;
    /**
     * Ends with a slash, so the queue, repository, finished and failed topics below sit one level
     * beneath it, for example prefix + "MASTERRESET/CLEAR_QUEUES".
     */
    public static final String PRODUCT_MASTERRESET_TOPIC = PRODUCT_TOPIC_PREFIX + PRODUCT_MASTERRESET + "/";
    public static final String PRODUCT_MASTERRESET_CLEAR_QUEUES_REQUESTED_TOPIC = PRODUCT_MASTERRESET_TOPIC + "CLEAR_QUEUES";
    public static final String PRODUCT_MASTERRESET_QUEUES_CLEARED_REQUESTED_TOPIC = PRODUCT_MASTERRESET_TOPIC + "QUEUES_CLEARED";
    public static final String PRODUCT_MASTERRESET_CLEAR_REPOSITORIES_REQUESTED_TOPIC = PRODUCT_MASTERRESET_TOPIC + "CLEAR_REPOSITORIES";
    public static final String PRODUCT_MASTERRESET_REPOSITORIES_CLEARED_REQUESTED_TOPIC = PRODUCT_MASTERRESET_TOPIC + "REPOSITORIES_CLEARED";
    public static final String PRODUCT_MASTERRESET_FINISHED_TOPIC = PRODUCT_MASTERRESET_TOPIC + FINISHED;
    /**
     * The literal "FAILED" has the same text as the private FAILED field, so this gives prefix +
     * "MASTERRESET/FAILED".
     */
    public static final String PRODUCT_MASTERRESET_FAILED_TOPIC = PRODUCT_MASTERRESET_TOPIC + "FAILED";
    /**
     * No slashes between the parts, so the result is prefix + "MASTERRESETUNKNOWNRFFINISHED" as
     * one single level.
     */
    public static final String PRODUCT_MASTERRESET_UNKNOWN_RF_FINISHED_TOPIC = PRODUCT_TOPIC_PREFIX + PRODUCT_MASTERRESET + "UNKNOWNRF" + FINISHED;
    /**
     * Gives prefix + "MASTERRESETUNKNOWNRF_MORETHANONEPRODUCTDISCOVEREDFAILED". The next line
     * follows the same joined pattern with _NOPRODUCT_DISCOVERED.
     */
    public static final String PRODUCT_MASTERRESET_UNKNOWN_RF_FAILED_MORE_THAN_ONE_PRODUCT_DISCOVERED_TOPIC = PRODUCT_TOPIC_PREFIX + PRODUCT_MASTERRESET + "UNKNOWNRF" + "_MORETHANONEPRODUCTDISCOVERED" + FAILED;
    public static final String PRODUCT_MASTERRESET_UNKNOWN_RF_FAILED_NO_PRODUCT_DISCOVERED_TOPIC = PRODUCT_TOPIC_PREFIX + PRODUCT_MASTERRESET + "UNKNOWNRF" + "_NOPRODUCT_DISCOVERED" + FAILED;
    public static final String PRODUCT_MASTERRESET_UNKNOWN_TP_FINISHED_TOPIC = PRODUCT_TOPIC_PREFIX + PRODUCT_MASTERRESET + "UNKNOWNTP" + FINISHED;
    /**
     * Gives prefix + "STEPFINISHED", with no slash before FINISHED.
     */
    public static final String PRODUCT_STEP_FINISHED_TOPIC = PRODUCT_TOPIC_PREFIX + "STEP"+FINISHED;
    /**
     * Discovery stem with a trailing slash. The four status topics below each add one word to it.
     */
    public static final String PRODUCT_DISCOVERY_TOPIC = PRODUCT_TOPIC_PREFIX + "DISCOVERY" + "/";
    public static final String PRODUCT_DISCOVERY_STARTED_TOPIC = PRODUCT_DISCOVERY_TOPIC + STARTED;
    public static final String PRODUCT_DISCOVERY_FINISHED_TOPIC = PRODUCT_DISCOVERY_TOPIC + FINISHED;
    public static final String PRODUCT_DISCOVERY_CANCELED_TOPIC = PRODUCT_DISCOVERY_TOPIC + "CANCELED";
    public static final String PRODUCT_DISCOVERY_FAILED_TOPIC = PRODUCT_DISCOVERY_TOPIC + "FAILED";
    
    /**
     * Sits under RFDiscovery instead of ProductEvent. Its text equals RF_DISCOVERY_TOPIC_PREFIX +
     * FINISHED, which is declared further down.
     */
    public static final String PRODUCT_DISCOVERY_RF_FINISHED_TOPIC = "com/welvera/knxng/services/product/" + "RFDiscovery" + "/" + "FINISHED";
    
    /**
     * Joins CYCLIC and DISCOVERY into one segment, "CYCLICDISCOVERY/", so these topics sit beside
     * the DISCOVERY/ topics, not under them.
     */
    public static final String PRODUCT_CYCLIC_DISCOVERY_TOPIC = PRODUCT_TOPIC_PREFIX + "CYCLIC" +"DISCOVERY" + "/";
    public static final String PRODUCT_CYCLIC_DISCOVERY_STARTED_TOPIC = PRODUCT_CYCLIC_DISCOVERY_TOPIC + STARTED;
    public static final String PRODUCT_CYCLIC_DISCOVERY_FINISHED_TOPIC = PRODUCT_CYCLIC_DISCOVERY_TOPIC + FINISHED;
    public static final String PRODUCT_CYCLIC_DISCOVERY_CANCELED_TOPIC = PRODUCT_CYCLIC_DISCOVERY_TOPIC + CANCELED;
    public static final String PRODUCT_CYCLIC_DISCOVERY_FAILED_TOPIC = PRODUCT_CYCLIC_DISCOVERY_TOPIC + FAILED;
    public static final String PRODUCT_CYCLIC_DISCOVERY_AUTOMATIC_PERIOD_ENDED_TOPIC = PRODUCT_CYCLIC_DISCOVERY_TOPIC + "AUTOMATIC_PERIOD_ENDED";
    public static final String PRODUCT_CYCLIC_DISCOVERY_UPDATED_TOPIC = PRODUCT_CYCLIC_DISCOVERY_TOPIC + UPDATED;

    /**
     * AddressEvent, VersionNumber, DD2Event, DD0Event, RelearningEvent and PreconfigurationEvent
     * are sibling families of ProductEvent under the same services/product/ root, and each ends in
     * a slash.
     */
    public static final String ADDRESS_TOPIC_PREFIX = "com/welvera/knxng/services/product/" + "AddressEvent" + "/";

    public static final String VERSION_NUMBER_TOPIC_PREFIX = "com/welvera/knxng/services/product/" + "VersionNumber" + "/";

    public static final String DD2_TOPIC_PREFIX = "com/welvera/knxng/services/product/" + "DD2Event" + "/";
    public static final String PRODUCT_DD2_ADDED_TOPIC = DD2_TOPIC_PREFIX + ADDED;
    public static final String PRODUCT_DD2_FINISHED_TOPIC = DD2_TOPIC_PREFIX + FINISHED;
    public static final String PRODUCT_DD2_STARTED_TOPIC = DD2_TOPIC_PREFIX + STARTED;

    public static final String DD0_TOPIC_PREFIX ="com/welvera/knxng/services/product/" + "DD0Event" + "/";
    /**
     * Resolves to "RelearningEvent/" under the root. It shares no prefix with
     * PRODUCT_RELEARNING_TOPIC, which sits under ProductEvent as RELEARNING/.
     */
    public static final String MULTITHREAD_RELEARNING_TOPIC_PREFIX ="com/welvera/knxng/services/product/" + "RelearningEvent" + "/";
    public static final String PRECONFIGURATION_TOPIC_PREFIX = "com/welvera/knxng/services/product/" + "PreconfigurationEvent" + "/";
    public static final String PRODUCT_PRECONFIGURATION_FINISHED_TOPIC = PRECONFIGURATION_TOPIC_PREFIX + FINISHED;

    public static final String VERSION_NUMBER_UPDATED_TOPIC = VERSION_NUMBER_TOPIC_PREFIX + UPDATED;
    public static final String PRODUCT_VERSION_STARTED_TOPIC = VERSION_NUMBER_TOPIC_PREFIX + STARTED;
    public static final String ADDRESS_AVAILABLE_TOPIC = ADDRESS_TOPIC_PREFIX + "AVAILABLE";
    public static final String PRODUCT_ADDRESSED_TOPIC = ADDRESS_TOPIC_PREFIX + "ADDRESSED";
    /**
     * Yields "AddressEvent/addressing/FINISHED" under the root. The lowercase addressing segment
     * must be matched exactly as written.
     */
    public static final String PRODUCT_ADDRESSING_FINISHED_TOPIC = ADDRESS_TOPIC_PREFIX + "addressing"+"/"+FINISHED;

    /**
     * Built in one expression with its status word instead of from a separate prefix field.
     */
    public static final String OCCUPATION_CAPACITY_UPDATED_TOPIC = "com/welvera/knxng/services/product/" + "occupationCapacityEvent" + "/" + UPDATED;

    /**
     * Relearning stem, prefix + "RELEARNING/". The status topics, sub-event prefixes and the TP,
     * PRODUCT, SCANNING and RF groups below all extend it.
     */
    public static final String PRODUCT_RELEARNING_TOPIC = PRODUCT_TOPIC_PREFIX + "RELEARNING"+ "/";
    public static final String PRODUCT_RELEARNING_STARTED_TOPIC = PRODUCT_RELEARNING_TOPIC+STARTED;
    public static final String PRODUCT_RELEARNING_FINISHED_TOPIC = PRODUCT_RELEARNING_TOPIC+FINISHED;
    public static final String PRODUCT_RELEARNING_CANCELED_TOPIC = PRODUCT_RELEARNING_TOPIC+CANCELED;
    public static final String PRODUCT_RELEARNING_FAILED_TOPIC = PRODUCT_RELEARNING_TOPIC+FAILED;
    public static final String PRODUCT_RELEARNING_WARNING_TOPIC = PRODUCT_RELEARNING_TOPIC+WARNING;
    
    /**
     * Each sub-event prefix adds one named segment and a trailing slash, ready for a further word.
     */
    public static final String PRODUCT_RELEARNING_SN_TOPIC_PREFIX = PRODUCT_RELEARNING_TOPIC+"relearningSNEvent"+ "/";
    public static final String PRODUCT_RELEARNING_INITIALIZER_TOPIC_PREFIX = PRODUCT_RELEARNING_TOPIC+"relearningInitializerEvent"+ "/";
    public static final String PRODUCT_RELEARNING_CHANNELS_TOPIC_PREFIX = PRODUCT_RELEARNING_TOPIC+"relearningChannelsEvent"+ "/";
    public static final String PRODUCT_RELEARNING_RF_TOPIC_PREFIX = PRODUCT_RELEARNING_TOPIC+"relearningRfEvent"+ "/";
    public static final String PRODUCT_RELEARNING_VALIDATING_TOPIC_PREFIX = PRODUCT_RELEARNING_TOPIC+"relearningValidatingEvent"+ "/";
    public static final String PRODUCT_RELEARNING_GROUP_LINKS_TOPIC_PREFIX = PRODUCT_RELEARNING_TOPIC+"relearningGroupLinksEvent"+ "/";
    public static final String PRODUCT_RELEARNING_CONSOLIDATING_TOPIC_PREFIX = PRODUCT_RELEARNING_TOPIC+"relearningConsolidatingEvent"+ "/";
    
    /**
     * Kept private, so only the derived TP topics are exposed.
     */
    private static final String RELEARNING_TP = PRODUCT_RELEARNING_TOPIC + "TP" + "/";
    public static final String RELEARNING_TP_FINISHED = RELEARNING_TP + FINISHED;
    public static final String RELEARNING_TP_STARTED = RELEARNING_TP + STARTED;
    public static final String RELEARNING_TP_CANCELED = RELEARNING_TP + CANCELED;

    private static final String RELEARNING_PRODUCT = PRODUCT_RELEARNING_TOPIC + "PRODUCT" + "/";
    public static final String RELEARNING_PRODUCT_FINISHED = RELEARNING_PRODUCT + FINISHED;

    /**
     * Resolves to RELEARNING/SCANNING/ with no TP segment, even though the public names below
     * carry TP.
     */
    private static final String RELEARNING_PRODUCT_SCANNING = PRODUCT_RELEARNING_TOPIC + "SCANNING" + "/";
    public static final String RELEARNING_TP_SCAN_COUNT = RELEARNING_PRODUCT_SCANNING + "COUNT";
    public static final String RELEARNING_TP_SCAN_FINISHED = RELEARNING_PRODUCT_SCANNING + FINISHED;
    public static final String RELEARNING_TP_SCAN_CANCELED = RELEARNING_PRODUCT_SCANNING + CANCELED;
    public static final String RELEARNING_TP_SCAN_SKIPPED = RELEARNING_PRODUCT_SCANNING + SKIPPED;

    private static final String RELEARNING_RF = PRODUCT_RELEARNING_TOPIC + "RF" + "/";
    public static final String RELEARNING_RF_FINISHED = RELEARNING_RF + FINISHED;

    /**
     * Sits under the relearningRfEvent prefix, so RELEARNING_RF_SCAN_FINISHED ends in
     * RELEARNING/relearningRfEvent/SCANNING/FINISHED.
     */
    private static final String RELEARNING_PRODUCT_RF_SCANNING = PRODUCT_RELEARNING_RF_TOPIC_PREFIX + "SCANNING" + "/";
    public static final String RELEARNING_RF_SCAN_FINISHED = RELEARNING_PRODUCT_RF_SCANNING + FINISHED;
    /**
     * Gives RELEARNING/relearningRfEvent/FINISHED. This is a different topic from
     * RELEARNING_RF_FINISHED, which ends in RELEARNING/RF/FINISHED.
     */
    public static final String RELEARNING_PRODUCT_RF_FINISHED = PRODUCT_RELEARNING_RF_TOPIC_PREFIX + FINISHED;

    /**
     * From here through the domain address label, the values are plain names, not topics. Case
     * matters: the DD2 catalog reference starts with an upper-case letter and the DD2 channel info
     * with a lower-case one.
     */
    public static final String PRODUCT_SERIAL_NUMBER_LABEL = "SerialNumber";
    public static final String PRODUCT_MEDIA_TYPE_LABEL = "MediaType";
    public static final String PRODUCT_PRODUCT_PROFILE_LABEL = "ProductProfile";
    public static final String PRODUCT_DD2_CATALOG_REFERENCE = "ProductDD2CatalogReference";
    public static final String PRODUCT_DD2_CHANNEL_INFO = "productDD2ChannelInfo";    
    public static final String PRODUCT_CATALOG_REFERENCE = "ProductCatalogReference";
    public static final String PRODUCT_INDIVIDUAL_ADDRESS_LABEL = "IndividualAddress";
    public static final String PRODUCT_CREATE_DATE_LABEL = "createDate";
    public static final String PRODUCT_CONFIG_OBJECT_INDEX_LABEL = "configurationObjectIndex";
    public static final String E_MODE_OBJECT_INDEX = "eModeObjectIndex";
    public static final String PRODUCT_STATUS_LABEL = "ProductState";
    public static final String PRODUCT_DOMAIN_ADDRESS_LABEL = "DomainAddress";

    /**
     * Keys for id lists and counts, split into all entries and new entries for products, inputs
     * and outputs.
     */
    public static final String ALL_PRODUCT_IDS = "allProductIds";
    public static final String ALL_INPUT_IDS = "allInputIds";
    public static final String ALL_OUTPUT_IDS = "allOutputIds";
    public static final String NEW_PRODUCT_IDS = "newProductIds";
    public static final String NEW_INPUT_IDS = "newInputIds";
    public static final String NEW_OUTPUT_IDS = "newOutputIds";
    public static final String NEW_INPUTS_COUNT = "newInputsCount";
    public static final String NEW_OUTPUTS_COUNT = "newOutputsCount";

    /**
     * Dotted keys that share the "product." stem. The AM sync, run state, force, relearning state
     * and failed step keys further down do not carry it.
     */
    public static final String PRODUCT_ID = "product.id";
    public static final String PRODUCT_MEDIA = "product.media";
    public static final String PRODUCT_PROFILE = "product.profile";
    public static final String PRODUCT_SERIAL_NUMBER = "product.serialNumber";
    public static final String PRODUCT_ADDRESS = "product.address";
    public static final String PRODUCT_CATALOG_REF = "product.catalogRef";
    
    public static final String PRODUCT_CHANNEL_INFO = "product.channelInfo";
    public static final String PRODUCT_STEP = "product.step";
    public static final String PRODUCT_USAGE = "product.usage";
    public static final String PRODUCT_STATUS = "product.status";
    public static final String PRODUCT_NAME = "product.name";
    public static final String PRODUCT_LANDMARK = "product.landmark";
    public static final String PRODUCT_LOCATION = "product.location";
    /**
     * Joined from pieces, the value is "product.old.location".
     */
    public static final String PRODUCT_OLD_LOCATION = "product.old"+"."+"location";
    public static final String PRODUCT_AM_SYNC = "needsAMSync";
    public static final String PRODUCT_AM_RUN_STATE = "productRunState";
    public static final String PRODUCT_INDEX = "product.index";
    public static final String PRODUCT_VERSION = "product.version";
    public static final String PRODUCTS = "product.products";
    public static final String PRODUCT_IS_NEW = "product.isNew";
    public static final String PRODUCT = "product.product";
    public static final String PRODUCT_REPEATABLE = "product.repeatable";
    public static final String PRODUCT_REPEATER = "product.repeater";
    public static final String PRODUCT_RF_MIXTE = "product.isRfMixte";
    public static final String PRODUCT_RF_UNIDIR = "product.isRfUnidir";
    
    public static final String PRODUCT_INDIVIDUAL_ADDRESS = "product.individualAddress";
    public static final String PRODUCT_FORCE_FRONT = "force";
    
    public static final String PRODUCT_RELEARNING_STATE = "relearningState";
    public static final String PRODUCT_OCCUPATION_MAX = "product.occupationMax";
    
    public static final String PRODUCT_RELEARNING_FAILED_STEP = "relearningfailedstep";
    
    public static final String PRODUCT_RESTART_AFTER_DWLD = "product.restartAfterDl";

    /**
     * RF discovery root, ending in a slash like the other family prefixes.
     */
    public static final String RF_DISCOVERY_TOPIC_PREFIX = "com/welvera/knxng/services/product/" + "RFDiscovery" + "/";
    public static final String CHANNELS_INFO = "ChannelsInfo";
    /**
     * Some type and node names share text with other fields. "Products" matches PRODUCTS_KEY,
     * "SerialNumber" matches PRODUCT_SERIAL_NUMBER_LABEL, and the DD2 and DoaResponse pairs are
     * identical.
     */
    public static final String PRODUCT_CONFIGURABLE_TYPE = "Products";
    public static final String INDIVIDUAL_ADDRESS_CONFIGURABLE_TYPE = "IndividualAddresses";
    public static final String SERIAL_NUMBER_CONFIGURABLE_TYPE = "SerialNumber";
    public static final String DD2_CONFIGURABLE_TYPE = "DD2";
    public static final String DD2_NODE_NAME = "DD2";
    public static final byte[] RF_MULTI_OBJECT_TYPE = {0,19};
    public static final String IS_NAME_UPDATED = "isNameUpdated";
    public static final String IS_USAGE_UPDATED = "isUsageUpdated";

    /**
     * Fixed lengths: 10 for a DD2 reference, 12 for a product reference and 12 for a serial
     * number.
     */
    public static final int PRODUCT_DD2_REFERENCE_LENGTH = 10;
    public static final int PRODUCT_REFERENCE_LENGTH = 12;
    public static final int SERIAL_NUMBER_LENGTH = 12;

    /**
     * Timer settings come in groups of key, default, label and description. The AM and restart
     * defaults are the string "3000", while the localization default is the long 3000.
     */
    public static final String PRODUCT_AM_TIMER_REFRESH_TIME = "productAMTimerRefreshTime";
    public static final String PRODUCT_AM_TIMER_REFRESH_TIME_DEFAULT_VALUE = "3000";
    public static final String PRODUCT_AM_TIMER_REFRESH_TIME_LABEL = "product AMSync timer";
    public static final String PRODUCT_AM_TIMER_REFRESH_TIME_DISCRIPTION = "the refresh time for the products AM/BAU";
    public static final String PRODUCT_LOCALIZATION_TIMER_REFRESH_TIME = "productLocalizationTimerRefreshTime";
    public static final long PRODUCT_LOCALIZATION_TIMER_REFRESH_TIME_DEFAULT_VALUE = 3000;
    public static final String PRODUCT_LOCALIZATION_TIMER_REFRESH_TIME_LABEL = "product Localization timer";
    public static final String PRODUCT_LOCALIZATION_TIMER_REFRESH_TIME_DESCRIPTION = "the refresh time to nest localization";
    public static final String PRODUCT_RESTART_TIMER_REFRESH_TIME = "productRestartTimerRefreshTime";
    public static final String PRODUCT_RESTART_TIMER_REFRESH_TIME_DEFAULT_VALUE = "3000";
    public static final String PRODUCT_RESTART_TIMER_REFRESH_TIME_LABEL = "product restart timer";
    public static final String PRODUCT_RESTART_TIMER_REFRESH_TIME_DESCRIPTION = "the refresh time for the products to restart";
    public static final String EASY_PRODUCT_SERVICE_PID = "com.welvera.easy.services.product.impl.ProductManagerImpl";
    public static final String DOA_RESPONSE_CONFIGURABLE_TYPE = "DoaResponse";
    public static final String DOA_RESPONSE_NODE_NAME = "DoaResponse";
    public static final int DEFAULT_OBJECT_INDEX = 0;
    public static final String CAN_BE_REPLACED = "canBeReplaced";
    public static final String CAN_DUPLICATE = "canDuplicate";
    public static final String PRODUCTS_FOUND_ON_BUS = "productsFoundOnBus";
    public static final String PRODUCTS_NOT_FOUND_ON_BUS = "productsNotFoundOnBus";
    public static final String PRODUCTS_INSTALL_CLEAN = "productsinstallClean";
    /**
     * The two masks differ only in the 0x0100 bit: 0x2010 is 8208 and 0x2110 is 8464.
     */
    public static final int MASK_VERSION_RF_BIDIR = 0x2010;
    public static final int MASK_VERSION_RF_UNIDIR = 0x2110;
    public static final String PRODUCT_CHANNELS = "channels";
    /**
     * Both references are 12 characters long, the same as PRODUCT_REFERENCE_LENGTH.
     */
    public static final String TXE530_REFERENCE ="000920BB1000";
    public static final String TXE531_REFERENCE ="0009E0CF1000";
    public static final String PRODUCTS_KEY = "Products";
    public static final String NEW_INPUTS_KEY = "NewInputs";
    public static final String NEW_OUTPUTS_KEY = "NewOutputs";
    public static final String DISCOVERY_INFO = "discoveryInfo";
    public static final String IS_CYCLIC_DISCOVERY = "isCyclicDiscovery";
    public static final String RELEARNING_INFO = "relearningInfo";
    /**
     * Object index 2, apart from DEFAULT_OBJECT_INDEX, which is 0.
     */
    public static final int OBJ_WELVERA_RF_ROUTER_INDEX = 2;

    /**
     * Private, so the holder cannot be created and every member is reached statically.
     */
    private ProductConstants() {
    }

	
}
