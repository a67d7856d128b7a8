/*
 * Collects the Txa100-side string keys: topics for group import, group and group-membership
 * changes and device changes, plus the group and device property keys. Interface fields are
 * implicitly public, static and final.
 */
package com.welvera.domovea.txa100.handler.constants;

/**
 * Contains various constants for Txa100 to Domovea.
 * 
 */
public interface Txa100ToDomoveaEvents {

    /**
     * Topics in the "com/welvera/txa100/" tree; the imported topic uses the plural "groups", unlike
     * the other group topics.
     */
    public static final String TXA100_GROUP_IMPORTED_EVENT = "com/hager/txa100/groups/IMPORTED";
    /**
     * These group topics match the com/welvera/domovea group topics in their action names; only
     * IMPORTED has no Domovea counterpart.
     */
    public static final String TXA100_GROUP_ADDED_EVENT = "com/hager/txa100/group/ADDED";
    public static final String TXA100_GROUP_UPDATED_EVENT = "com/hager/txa100/group/UPDATED";
    public static final String TXA100_GROUP_REMOVED_EVENT = "com/hager/txa100/group/REMOVED";
    public static final String TXA100_GROUP_DEVICE_ADDED_EVENT = "com/hager/txa100/group/device/ADDED";
    public static final String TXA100_GROUP_DEVICE_REMOVED_EVENT = "com/hager/txa100/group/device/REMOVED";

    /**
     * groupId and originalId are the same strings as the Domovea group keys, so a group's ids
     * travel under one key in either direction.
     */
    public static final String TXA100_GROUP_TXA100_ID_PROPERTY = "groupId";
    public static final String TXA100_GROUP_ORIGINAL_ID_PROPERTY = "originalId";
    public static final String TXA100_GROUP_NAME_PROPERTY = "groupName";
    public static final String TXA100_GROUP_DESCRIPTION_PROPERTY = "groupDescription";
    /**
     * For a root group's parent, Txa100Constants defines TXA100_ROOT_GROUP_PARENT_ID as -1.
     */
    public static final String TXA100_GROUP_PARENT_ID_PROPERTY = "groupParentId";
    public static final String TXA100_GROUP_DEVICE_IDS_PROPERTY = "deviceIds";
    /**
     * There is one address key per function; these are camelCase strings without the
     * "GroupAddresses." prefix that Txa100Constants defines.
     */
    public static final String TXA100_GROUP_LIGHTONOFF_ADDRESS_PROPERTY = "lightOnOff";
    public static final String TXA100_GROUP_SHUTTERUPDOWN_ADDRESS_PROPERTY = "shutterUpDown";
    public static final String TXA100_GROUP_SHUTTERSTEPSTOP_ADDRESS_PROPERTY = "shutterStepStop";
    public static final String TXA100_GROUP_THERMOSTATSETMODE_ADDRESS_PROPERTY = "thermostatSetMode";

    /**
     * Device topics say ADDED where the Domovea side says CREATED.
     */
    public static final String TXA100_DEVICE_ADDED_EVENT = "com/hager/txa100/device/ADDED";
    public static final String TXA100_DEVICE_UPDATED_EVENT = "com/hager/txa100/device/UPDATED";
    public static final String TXA100_DEVICE_REMOVED_EVENT = "com/hager/txa100/device/REMOVED";

    /**
     * Equal to DOMOVEA_DEVICEID_PROPERTY; the other device keys all start with "device".
     */
    public static final String TXA100_DEVICE_ID_PROPERTY = "deviceId";
    public static final String TXA100_DEVICE_NAME_PROPERTY = "deviceName";
    public static final String TXA100_DEVICE_DESCRIPTION_PROPERTY = "deviceDescription";
    public static final String TXA100_DEVICE_BASIC_TYPE_PROPERTY = "deviceBasicType";
    public static final String TXA100_DEVICE_USAGE_PROPERTY = "deviceUsage";
    public static final String TXA100_DEVICE_LOCATION_PROPERTY = "deviceLocation";

}
