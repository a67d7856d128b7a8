/*
 * Gathers the string keys, event topic names and two boxed subunit defaults used by the channel
 * code, so that every producer and consumer of a value shares one spelling. Nothing here holds
 * state: every member is a static final constant, and the private constructor keeps the class from
 * being instantiated. Topics are built when the class initialises by appending a suffix to one of
 * three prefixes, so changing a prefix moves every topic built on it. Keys are case-sensitive and
 * their casing varies, so callers should use the constants instead of retyping the literals.
 */
package com.welvera.easy.channel.constants;

public class ChannelConstants {

    private ChannelConstants() {
        // Cette classe ne peut Ãªtre instanciÃ©e.
    }

    /**
     * Topic & constantes event.
     */
    public static final String CHANNEL_TOPIC_PREFIX = "com/welvera/knxng/services/channel/ChannelEvent/";
    /**
     * Each channel topic is the shared prefix plus a suffix, so "ADDED" becomes
     * "com/welvera/knxng/services/channel/ChannelEvent/ADDED".
     */
    public static final String CHANNEL_ADDED_TOPIC = CHANNEL_TOPIC_PREFIX + "ADDED";
    /**
     * Shares the prefix of CHANNEL_ADDED_TOPIC, so REMOVED and UPDATED differ from it only in the
     * last path segment.
     */
    public static final String CHANNEL_REMOVED_TOPIC = CHANNEL_TOPIC_PREFIX + "REMOVED";
    public static final String CHANNEL_UPDATED_TOPIC = CHANNEL_TOPIC_PREFIX + "UPDATED";
    /**
     * UPDATEFUNCTION and FUNCTIONUPDATED are two distinct topics under the same prefix; word order
     * is their only difference, so picking the wrong constant routes the event to the other topic.
     */
    public static final String UPDATE_CHANNEL_FUNCTION = CHANNEL_TOPIC_PREFIX + "UPDATEFUNCTION";
    public static final String CHANNEL_FUNCTION_UPDATED = CHANNEL_TOPIC_PREFIX + "FUNCTIONUPDATED";
    public static final String CHANNEL_MAMC_UPDATED = CHANNEL_TOPIC_PREFIX + "MAMCUPDATED";

    /**
     * Differs from CHANNEL_TOPIC_PREFIX only in the "channels" segment, so CHANNELS_ADDED_TOPIC
     * and CHANNEL_ADDED_TOPIC are different strings even though both end in ADDED.
     */
    public static final String CHANNELS_TOPIC_PREFIX = "com/welvera/knxng/services/channels/ChannelEvent/";
    public static final String CHANNELS_ADDED_TOPIC = CHANNELS_TOPIC_PREFIX + "ADDED";
    public static final String CHANNELS_CREATED_TOPIC = CHANNELS_TOPIC_PREFIX + "CREATED";
    public static final String CHANNEL_ID = "channel.id";
    public static final String EVENT_PARAM_CHANNELS = "channels";

    /**
     * Holds "channeltype", which is a different string from CHANNEL_CATALOG_REFERENCE further
     * down, so the two keys are not interchangeable.
     */
    public static final String CHANNEL_CATALOG_REF = "channeltype";

    /**
     * Constantes configurables "commun".
     */

    public static final String CHANNEL_CONFIGURABLE_TYPE = "Channels";
    /**
     * The keys in this group mix capitalised names such as "Name" with camelCase ones such as
     * "createDate" and "isDevice"; strings compare case-sensitively, so a literal typed with the
     * wrong case will not equal the constant.
     */
    public static final String CHANNEL_AJS = "Ajs";
    public static final String CHANNEL_BASEOFFSET = "BaseOffSet";
    public static final String CHANNEL_CATEGORY = "Category";
    public static final String CHANNEL_CONTEXT = "Context";
    public static final String CHANNEL_DESCRIPTION = "Description";
    public static final String CHANNEL_INDEX = "Index";
    public static final String CHANNEL_ISINPUT = "IsInput";
    public static final String CHANNEL_ISOUTPUT = "IsOutput";
    public static final String CHANNEL_LANDMARK = "Landmark";
    public static final String CHANNEL_LOCATION = "Location";
    public static final String CHANNEL_OLD_LOCATION = "OldLocation";
    public static final String CHANNEL_NAME = "Name";
    public static final String CHANNEL_STATE = "State";
    public static final String CHANNEL_USE = "Use";
    public static final String CHANNEL_CREATEDATE = "createDate";
    public static final String CHANNEL_SELECTED_FUNCTION = "SelectedFunction";
    public static final String CHANNEL_DEVICE = "isDevice";
    public static final String LINKABLE_CHANNEL = "linkableChannel";

    public static final String CHANNEL_FPL = "isFpl";
    public static final String CHANNEL_SENSOR = "isSensor";

    public static final String CHANNEL_EXPORTABLE = "isExportable";
    public static final String CHANNEL_SUPERVISABLE = "isSupervisable"; // si
                                                                        // le
                                                                        // canal
                                                                        // a des
                                                                        // dp
                                                                        // supervisables
    public static final String CHANNEL_OBJECTINDEX = "objectIndex";
    public static final String CHANNEL_BATTERY = "isBattery";
    public static final String CHANNEL_LEDCONTROL = "isLedcontrol";
    public static final String CHANNEL_MASTERSLAVE = "isMasterslave";
    public static final String CHANNEL_INFRARED = "isInfrared";
    public static final String CHANNEL_LOGICAL = "isLogical";

    public static final String CHANNEL_PICTURE = "Icon";

    public static final String CHANNEL_WITH_FUNCTION = "channelWithFunction";

    /**
     * Constantes configurables DataPoint
     */
    public static final String DATAPOINT_CONFIGURABLE = "datapoints";
    /**
     * Has the same value "name" as PARAMETER_NAME, so datapoint and parameter data use an
     * identical key string for their names.
     */
    public static final String DATAPOINT_NAME = "name";

    public static final String DATAPOINT_INPUT = "input";
    public static final String DATAPOINT_OUTPUT = "output";

    public static final String DATAPOINT_DPTNUMBER = "aDPTNumber";
    /**
     * These one-letter values are separate strings from DATAPOINT_INPUT and DATAPOINT_OUTPUT, so
     * "I" never equals "input" in a comparison.
     */
    public static final String DATAPOINT_INPUT_FLAG = "I";
    public static final String DATAPOINT_OUTPUT_FLAG = "O";

    public static final String DATAPOINT_SUPERVISABLE = "supervisable";// si le
                                                                       // datapoint
                                                                       // est
                                                                       // supervisable
    public static final String DATAPOINT_CATALOG_ID = "catalogId";

    /**
     * Constantes configurables Fonctionnal Block
     */
    public static final String CHANNEL_FUNCTIONS = "FunctionalBlocks";
    public static final String FUNCTIONALBLOCK_PARAMETERS = "parameters";
    public static final String FUNCTIONALBLOCK_LINKPROPERTY = "linkProperty";

    public static final String DATAPOINT_GROUPADDRESS = "groupAddresses";
    /**
     * A separate key from DATAPOINT_GROUPADDRESS; the two values differ in more than a prefix, so
     * use the constant instead of deriving one string from the other.
     */
    public static final String DATAPOINT_SERIALNUMBER_GROUPADDRESS = "serialNumberGroupAddresse";

    /**
     * Constantes configurables parameter
     */
    public static final String PARAMETER_TOPIC_PREFIX = "com/welvera/knxng/services/channelparameter/ChannelParameterEvent/";

    public static final String PARAMETER_CONFIGURABLE = "Parameters";
    public static final String PARAMETER_BIT_OFFSET = "bitOffset";
    public static final String PARAMETER_NAME = "name";
    public static final String PARAMETER_NAME_REF = "nameRef";
    /**
     * Has the same value "objectIndex" as CHANNEL_OBJECTINDEX, so channel and parameter data share
     * this key string.
     */
    public static final String PARAMETER_OBJECT_INDEX = "objectIndex";
    public static final String PARAMETER_PROPERTY_ID = "propertyId";
    public static final String PARAMETER_START_INDEX = "startIndex";
    public static final String PARAMETER_STATE = "state";
    public static final String PARAMETER_VALUE = "value";

    /**
     * A plain "id", unlike the dotted form of CHANNEL_PARAMETERS_ID and DATAPOINT_ID.
     */
    public static final String PARAMETER_ID = "id";
    public static final String PARAMETER_CONTAINER_SIZE = "parameterContainerSize";
    public static final String PARAMETER_RESTART_TYPE = "restartType";
    /**
     * Built on PARAMETER_TOPIC_PREFIX, giving
     * "com/welvera/knxng/services/channelparameter/ChannelParameterEvent/UPDATED", a topic outside
     * both channel prefixes.
     */
    public static final String PARAMETER_UPDATED_TOPIC = PARAMETER_TOPIC_PREFIX + "UPDATED";
    public static final String PARAMETER_MAMC = "mamc";
    public static final String PARAMETER_PRIVATE = "isPrivate";
    public static final String PARAMETER_SIZE = "size";

    // constant function parameter
    public static final String FUNCTION_PARAMETER_TYPE = "PART_Adaptive_Selection";

    public static final String CHANNEL_PARAMETERS_ID = "channel.parameters.id";
    public static final String CHANNEL_PRODUCT_INDIVIDUAL_ADDRESS_FILTER = "channelProductIndividualAddressFilter";
    public static final String CHANNEL_CATALOG_REFERENCE = "channelCatalogReference";

    /**
     * Boxed Integer values, -1 for an undefined subunit and 1 for the default; compare them with
     * equals, because == on Integer tests identity, not value.
     */
    public static final Integer CHANNEL_UNDEFINED_SUBUNIT = -1;
    public static final Integer CHANNEL_DEFAULT_SUBUNIT = 1;
    public static final String CHANNEL_SUBUNIT = "SubUnit";
    /**
     * Concatenates to "catalog.parameter.SubUnit", so renaming CHANNEL_SUBUNIT also changes this
     * key.
     */
    public static final String CHANNEL_SUBUNIT_CATALOG_PARAMETER = "catalog.parameter." + CHANNEL_SUBUNIT;
    public static final String CHANNEL_INSTANCE = "channelInstance";

    public static final String DATAPOINT_ID = "datapoint.id";

    /**
     * Each property key is followed by the values defined for it here: media RF or TP, and profile
     * SEC or FEC.
     */
    public static final String PROP_MEDIA_TYPE = "propertyMedia";
    public static final String PROP_MEDIA_RF = "RF";
    public static final String PROP_MEDIA_TP = "TP";

    public static final String PROP_PROFILE_TYPE = "propertyProfile";
    public static final String PROP_PROFILE_SEC = "SEC";
    public static final String PROP_PROFILE_FEC = "FEC";
    public static final String CHANNEL_GENERIC = "isGenericChannel";
    public static final String CHANNEL_INPUT_OR_OUTPUT_OR_DEVICE = "isInputOrOutputOrDevice";

    public static final String IS_DOMOVEA_UPDATED = "dispatchToDomovea";
}
