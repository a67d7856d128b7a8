/*
 * Gathers shared device string keys, identifier prefixes, unit names, conversion factors and timer
 * event codes as static constants. The identifiers built with + all start from DEVICE_API_UID, so
 * changing that one value changes each of them. Several constants share a value, such as
 * DOMAIN_VALUE_TRUE and CONFIG_VALUE_TRUE, so equal values do not mean equal roles. The private
 * constructor blocks instantiation.
 */
package com.welvera.domovea.devices.constants;

public class DeviceConstants {

  public static final String ADAPTER_KNX = "KNX";

  public static final String ADAPTER_CAMERAS = "Cameras";

  public static final String ATTRIBUTE_DEVICE_DISCOVERY_STATE_KEY = "discoveryState";

  public static final String ATTRIBUTE_DA_DEVICE_ID_KEY = "daDeviceUid";

  public static final String ATTRIBUTE_KEY_PREFIX = "prefix";

  public static final String ATTRIBUTE_DOMAIN = "device-domain";

  public static final String DOMAIN_VALUE_TRUE = "true";

  public static final String ATTRIBUTE_DOMAIN_BEAN = "device-domain-bean";

  public static final String ATTRIBUTE_CONFIG = "device-config";

  public static final String ATTRIBUTE_CONFIG_BEAN = "device-config-bean";

  public static final String ATTRIBUTE_HAS_IMPACT_ON_CONFIGURATION = "device-impact-configuration";

  public static final String ATTRIBUTE_CHECK_READ_ONLY = "device-check-read-only";

  public static final String ATTRIBUTE_CHECK_READ_ONLY_BEAN = "device-check-read-only-bean";

  public static final String ATTRIBUTE_PROPERTY_UNIT = "property-unit";

  public static final String ATTRIBUTE_PROPERTY_UNIT_BEAN = "property-unit-bean";

  public static final String ATTRIBUTE_PARAM_TYPE_0 = "param-type-0";

  public static final String PARAM_TYPE_COLOR_RGB = "color-rgb";

  public static final String PARAM_TYPE_COLOR_HSB = "color-hsb";

  public static final String PARAM_TYPE_ARRAY_INDEX = "array-index";

  public static final String CONFIG_VALUE_TRUE = "true";

  public static final String DEVICE_STATUS = "deviceStatus";

  public static final String DEVICE_READ_INDICATION_STATUS_INTERVAL = "readIndicationStatusInterval";

  public static final String DEVICE_API_UID = "fim:device:";

  /**
   * Built by concatenation: fim:device: plus api:factory: gives fim:device:api:factory:, ending in
   * a colon.
   */
  public static final String DEVICE_API_FACTORY_UID_PREFIX = DEVICE_API_UID + "api:factory:";

  public static final String DEVICE_ADAPTER_CONFIGURATION_FACTORY_UID_PREFIX = DEVICE_API_UID + "configuration:factory:";

  /**
   * Meters per mile, so dividing a distance in meters by it gives miles, e.g. 3218.688 / 1609.344
   * = 2.
   */
  public static final double METERS_TO_MILES = 1609.344;

  /**
   * Meters per nautical mile: 3704 / 1852 = 2.
   */
  public static final double METERS_TO_NAUTICAL_MILES = 1852.0;

  /**
   * 3600.0 as a double; a meters-per-second value times SECONDS_IN_HOUR divided by KILO gives
   * kilometres per hour, e.g. 10 gives 36.
   */
  public static final double SECONDS_IN_HOUR = 60.0 * 60.0;

  public static final double KILO = 1000.0;

  public static final String UNIT_CONCENTRATION = "PPM";

  public static final String UNIT_LUMINOSITY = "LUX";

  public static final String UNIT_TEMPERATURE = "CELSIUS";

  public static final String UNIT_DURATION = "SECOND";

  public static final String UNIT_PRESSURE = "HPA";

  public static final String UNIT_NOISE = "DB";

  public static final String UNIT_SPEED = "KMH";

  /**
   * Unlike the prefixes above, this value has no trailing colon: fim:device:factory.
   */
  public static final String DEVICE_FACTORY_UID = DEVICE_API_UID + "factory";

  /**
   * Written out in full rather than built from DEVICE_API_UID, so it does not follow a change to
   * that prefix.
   */
  public static final String CAMERA_DISCOVERY_MANAGER_UID = "fim:camera:discovery:manager";

  public static final String DEVICE_ADAPTER_DISCOVERED_FACTORY_UID_PREFIX = DEVICE_API_UID + "discovered:factory:";

  public static final String DEVICE_UID = "device.uid";

  public static final String DEVICE_NAME = "deviceName";

  public static final String DEVICE_ADAPTER = "deviceAdapter";

  public static final String DEVICE_CLASS = "deviceClass";

  public static final String DEVICE_TYPE = "deviceType";

  public static final String DEVICE_FAMILY = "deviceFamily";

  public static final String CONFIGURATION = "configuration";

  public static final String CONFIGURATION_VERSION = "configurationVersion";

  public static final String IS_READ_ONLY = "isReadOnly";

  public static final String DEVICE_DA_UID_SUFFIX = ":DA";

  public static final String DEVICE_EXTENDED_TAGS = "EXTENDED_TAGS";

  /**
   * If tags are joined with it, A and B give A,B, and a tag containing a comma would split into
   * two.
   */
  public static final String DEVICE_EXTENDED_TAGS_SEPARATOR = ",";

  /**
   * Topics are slash-separated paths ending in an upper-case event name.
   */
  public static final String TOPIC_DEVICECLASS_PROPERTYCHANGED = "com/welvera/domovea/devices/dco/VALUE_CHANGED";

  public static final String TOPIC_KNXCONFIGURATION_CHANGED = "com/welvera/domovea/devices/KnxConfiguration/CHANGED";

  public static final String PROPERTY_TIME = "time";

  /**
   * Same string as DEVICE_READ_INDICATION_STATUS_INTERVAL, so both name one key.
   */
  public static final String PROPERTY_CONFIGURATION_READINDICATIONSTATUSINTERVAL = "readIndicationStatusInterval";

  public static final String PROPERTY_CONFIGURATION_MAXDEVICECOUNT = "maxDeviceCount";

  public static final String SUFFIX_DP_TYPE = "type";

  public static final String SUFFIX_DP_FLAGS = "flags";

  public static final String SUFFIX_DP_ADDRESS = "address";

  public static final String KEY_DP_INDEX = "dp_index";

  public static final String ADMIN_KNX_DEVICE_PERM_KEY = "ADMIN_KNX_DEVICE";

  public static final Long MINIMUM_READ_STATUS_INDICATION_INTERVAL = 60000L;

  public static final String TYPE_STRING = "string";

  public static final String TYPE_ENUM = "enum";

  public static final String TYPE_KNX_ADDRESS = "knxAddress";

  /**
   * Five flag strings, each exactly five characters; every position holds one fixed letter or a
   * dash, e.g. CR-TU dashes out W, and all five keep C and T.
   */
  public static final String[] AVAILABLE_FLAGS = new String[] { "CRWTU", "CR-TU", "CR-T-", "C-WTU", "C-WT-" };

  /**
   * Codes run from 10000 to 10009 with no gaps or repeats; a new code needs a value outside this
   * range to stay distinct.
   */
  public static final int EVENT_CODE_TIMER_READ_INDICATION_STATUS_INTERVAL = 10000;

  public static final int EVENT_CODE_TIMER_UPDATE_CONFIGURATION_WHEN_ZALNOREN_CREATE_DEVICE_FAILS = 10001;

  public static final int EVENT_CODE_TIMER_WATER_LEAKS = 10002;

  public static final int EVENT_CODE_TIMER_PULSE_SWITCH_OFF = 10003;

  public static final int EVENT_CODE_TIMER_VENTILATION_TURBO_TIMER_ENDED = 10004;

  public static final int EVENT_CODE_TIMER_PROPERTY_SPEED_CHANGED = 10005;

  public static final int EVENT_CODE_TIMER_PAUSE_SERVICE_TRACKER = 10006;

  public static final int EVENT_CODE_TIMER_CLOSE_SERVICE_TRACKER = 10007;

  public static final int EVENT_CODE_TIMER_PROPERTY_COLOR_CHANGED = 10008;

  public static final int EVENT_CODE_TIMER_REAPPLY_CONF = 10009;

  public static final String SERVICE_FACTORY_PID = "service.factoryPid";

  public static final String KNX_BRIDGE_FACTORY_PID = "knx.protocol.bridge";

  /**
   * Private constructor blocks instances; members are used statically.
   */
  private DeviceConstants() {
    // Should not be instanciated.
  }
}
