package com.welvera.knxng.device.group.constants;

/**
 * Holds only constants: persistence keys, event topics and event property names shared by the
 * device group model and services.
 */
public class DeviceGroupConstants {

   private DeviceGroupConstants() {
      
   }
   
   /**
    * Configurable name under which whole DeviceGroup entities are persisted.
    */
   public final static String DEVICE_GROUP_CONFIGURABLE = "DeviceGroups";
   /**
    * Key for map obtained from {@link DeviceGroup#toMap()} when datapoints are not commanded by a group
    */
   public final static String DATAPOINTS_NOT_COMMANDED_BY_GROUP = "DatapointsNotCommandedByGroup";
   /**
    * Key for map obtained from {@link DeviceGroup#toMap()} when datapoints are commanded by a group
    */
   public final static String DATAPOINTS_COMMANDED_BY_GROUP = "DatapointsCommandedByGroup";
   /**
    * Key for map obtained from {@link DeviceGroup#toMap()} holding the product ids of the group
    */
   public final static String PRODUCT_IDS = "ProductIds";
   /**
    * Key for map obtained from {@link DeviceSubGroup#toMap()}
    */
   public final static String DATAPOINTS_AND_DEVICES = "DatapointAndDeviceIds";
   /**
    * Persisted key of the group id; the key name says location because a group id is its location
    * id.
    */
   public final static String GROUP_LOCATION = "locationId";
   public final static String DEVICE_ADDRESSED_GROUP = "DeviceAddressedGroup";
   public final static String GROUP_ADDRESS = "GroupAddress";
   public final static String DEVICE_SUB_GROUP = "DeviceSubGroup";
   
   /**
    * Every group event topic starts with this prefix, so a handler can subscribe to all of them
    * with one wildcard.
    */
   public static final String DEVICE_GROUP_TOPIC_PREFIX = "com/welvera/knxng/device/group/";
   public final static String DEVICE_GROUP_ADDED = DEVICE_GROUP_TOPIC_PREFIX + "ADDED";
   public final static String DEVICE_GROUP_REMOVED = DEVICE_GROUP_TOPIC_PREFIX + "REMOVED";
   public final static String DEVICE_ADDED_TO_GROUP = DEVICE_GROUP_TOPIC_PREFIX + "DEVICE_ADDED";
   public final static String DEVICE_REMOVED_FROM_GROUP = DEVICE_GROUP_TOPIC_PREFIX + "DEVICE_REMOVED";
   public final static String DEVICE_GROUPS_IMPORTED = DEVICE_GROUP_TOPIC_PREFIX + "IMPORTED";

   /**
    * Property names carried inside posted group events.
    */
   public final static String DEVICE_GROUP_ID = "deviceGroupId";
   public final static String DEVICE_ID = "deviceId";
   public final static String DEVICE_SUB_GROUPS = "deviceSubGroups";
   
}
