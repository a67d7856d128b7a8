/*
 * Holds the event topic strings and the keys for event properties for device and group changes.
 * Every topic is built on EVENT_TOPIC_BEGIN, so each one starts with the package path.
 */
package com.zalnoren.mbs.services.philipshue;

public interface PhilipsHueEventTopics {

    String EVENT_TOPIC_BEGIN = "com/zalnoren/mbs/services/philipshue";
    String EVENT_TOPIC_ALL = EVENT_TOPIC_BEGIN + "/*";

    String EVENT_TOPIC_DEVICES_ADDED = EVENT_TOPIC_BEGIN + "/devices/added";
    String EVENT_TOPIC_DEVICES_REMOVED = EVENT_TOPIC_BEGIN + "/devices/removed";
    String EVENT_TOPIC_DEVICE_PROPERTY_CHANGED = EVENT_TOPIC_BEGIN + "/device/property/changed";

    /**
     * "devicesIds" is the plural key, for a batch of device ids. "deviceId" is the key for one
     * device.
     */
    String EVENT_PROPERTY_DEVICES_IDS = "devicesIds";
    String EVENT_PROPERTY_DEVICE_ID = "deviceId";
    String EVENT_PROPERTY_BRIDGE_MAC_ADDRESS = "bridgeMacAddress";
    String EVENT_PROPERTY_DEVICE_TYPE = "deviceType";
    String EVENT_PROPERTY_DEVICE_PROPERTY_NAME = "devicePropertyName";
    String EVENT_PROPERTY_DEVICE_PROPERTY_VALUE = "devicePropertyValue";

    String EVENT_TOPIC_GROUP_ADDED = EVENT_TOPIC_BEGIN + "/group/added";
    String EVENT_TOPIC_GROUP_REMOVED = EVENT_TOPIC_BEGIN + "/group/removed";
    String EVENT_TOPIC_GROUP_PROPERTY_CHANGED = EVENT_TOPIC_BEGIN + "/group/property/changed";

    String EVENT_PROPERTY_GROUP_ID = "groupId";
    String EVENT_PROPERTY_GROUP_PROPERTY_NAME = "groupPropertyName";
    String EVENT_PROPERTY_GROUP_PROPERTY_VALUE = "groupPropertyValue";
}
