/*
 * Shared constants for mapping products and channels into domovea devices: a default location id,
 * channel comment markers, configuration property names with their descriptions and defaults, a
 * table of group-commanded device types, event topic strings and event property keys. Every member
 * is static, and the class is final with a private constructor, so it is only read, never
 * instantiated.
 */
package com.welvera.knxng.domovea.mapping.constants;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class DomoveaMapperConstants {
    /**
     * Location id used as the default location; other locations are identified by integers too.
     */
    public static final int DEFAULT_LOCATION = 1;

    /**
     * Private so the holder cannot be instantiated.
     */
    private DomoveaMapperConstants() {
    }

    /**
     * Channel comment must at least contain at least this String to generate a Device
     */
    public static final String DPT = "DPT";

    public static final String PARAM = "PARAM";

    public static final String CHANNEL = "CHANNEL";

    /**
     * Channel comment must at least contain at least this String to generate a Device
     */
    public static final Object ACTIVATION = "ACTIVATION";
    
    /**
     * Separator between device topic and activation name when generating a name based on ETS parameters
     */
    public static final String NAME_SEPARATOR = " - ";

    /**
     * Maximum length for a device description
     */
    public static final int MAX_DESCRIPTION_LENGTH = 200;

    public static final String DOMOVEA_CATALOG_FILE = "mapping/MappingCatalog.xml";

    /**
     * Each configurable limit is a triple of property name, human-readable description and default
     * value, e.g. "maxdevices" defaults to 500 devices per export.
     */
    public static final String PROP_MAX_DEVICES_NAME = "maxdevices";
    public static final String PROP_MAX_DEVICES_DESCRIPTION = "The maximum number of devices an export can create.";
    public static final int PROP_MAX_DEVICES_DEFAULT_VALUE = 500;

    public static final String PROP_MAX_GROUPS_NAME = "maxgroups";
    public static final String PROP_MAX_GROUPS_DESCRIPTION = "The maximum number of groups an export can create.";
    public static final int PROP_MAX_GROUPS_DEFAULT_VALUE = 100;

    public static final String PROP_ADDRESS_VALIDATOR_NAME = "addressvalidator";
    public static final String PROP_ADDRESS_VALIDATOR_DESCRIPTION = "The regular expression used to check if a group address is a domovea group address.";
    /**
     * Kept as a plain string; whatever reads the "addressvalidator" property interprets its
     * format.
     */
    public static final String PROP_ADDRESS_VALIDATOR_DEFAULT_VALUE = "5120;12287:13312;16383";

    /**
     * If a datapoint that is commandable by a group address has one of these PIDs
     * then we consider this datapoint to be part of a GroupCommanded devices
     */
    public static final Map<String, Collection<String>> GROUP_COMMANDED_DEVICE_TYPES = new HashMap<String, Collection<String>>();
    static {
        // The map is filled once in this static block; keys are device type names and values the
        // PIDs that count, so "MixedShutter" qualifies on PID "1" or "2". Arrays.asList gives
        // fixed-size lists, so entries cannot be added to or removed from a value, though the map
        // itself stays mutable.
        GROUP_COMMANDED_DEVICE_TYPES.put("BinaryLight", Arrays.asList("1"));
        GROUP_COMMANDED_DEVICE_TYPES.put("DimmableLight", Arrays.asList("1"));
        GROUP_COMMANDED_DEVICE_TYPES.put("MixedShutter", Arrays.asList("1", "2"));
        GROUP_COMMANDED_DEVICE_TYPES.put("MixedShutterBlind", Arrays.asList("1", "2"));

        GROUP_COMMANDED_DEVICE_TYPES.put("MixedThermostat", Arrays.asList("1"));
        GROUP_COMMANDED_DEVICE_TYPES.put("MixedAtcThermostat", Arrays.asList("1"));
    }

    public static final String DOMOVEA_V1 = "v1";

    public static final String DOMOVEA_V2 = "v2";

    public static final String DEVICE_TOPIC_PREFIX = "com/welvera/knxng/device/";

    /**
     * Every topic is the shared prefix plus a suffix, e.g. "com/welvera/knxng/device/ADDED", so
     * changing the prefix moves all nine topics together.
     */
    public static final String DEVICE_ADDED_TOPIC = DEVICE_TOPIC_PREFIX + "ADDED";
    public static final String DEVICE_IMPORTED_TOPIC = DEVICE_TOPIC_PREFIX + "IMPORTED";
    public static final String DEVICE_REMOVED_TOPIC = DEVICE_TOPIC_PREFIX + "REMOVED";
    public static final String DEVICE_NOT_EXPORTED_TOPIC = DEVICE_TOPIC_PREFIX + "NOT_EXPORTED";
    public static final String DEVICE_UPDATED_TOPIC = DEVICE_TOPIC_PREFIX + "UPDATED";
    public static final String DEVICE_MOVED_TOPIC = DEVICE_TOPIC_PREFIX + "MOVED";
    public static final String DEVICE_USE_CHANGED_TOPIC = DEVICE_TOPIC_PREFIX + "USE_CHANGED";
    public static final String DEVICE_FUNCTION_CHANGED_TOPIC = DEVICE_TOPIC_PREFIX + "FUNCTION_CHANGED";
    public static final String DEVICE_RELEARNED_TOPIC = DEVICE_TOPIC_PREFIX + "RELEARNED";

    /**
     * Property keys carried alongside the device topics above.
     */
    public static final String DEVICE_ID = "deviceId";
    public static final String CHANNEL_ID = "channelId";
    public static final String PRODUCT_ID = "productId";
    public static final String DEVICE_NAME = "deviceName";
    public static final String DEVICE_DESCRIPTION = "deviceDescription";
    public static final String DEVICE_BASIC_TYPE = "deviceBasicType";
    public static final String DEVICE_LOCATION = "deviceLocation";
    public static final String DEVICE_OLD_LOCATION = "deviceOldLocation";
    public static final String RELEARNED_DEVICES_PROPERTIES = "relearnedDevicesProperties";

    public static final String DEVICE_USE = "deviceUse";
    public static final String GROUP_DEVICE_IDS = "deviceIds";
    public static final String TIMER_DURATION = "timerDuration";

    /**
     * Both prefixes end with a dot, so a key is formed by appending a name directly after it.
     */
    public static final String GROUP_ADDRESS_PREFIX = "GroupAddresses.";
    public static final String METADTA_PREFIX = "MetadataProperties.";
}
