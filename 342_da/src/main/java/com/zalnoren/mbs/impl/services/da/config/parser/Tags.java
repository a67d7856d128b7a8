/*
 * Holds, as package-private constants, the XML element names of the configuration format. Blank
 * lines group them: the root and configuration elements, retry, priority and device filter, device
 * properties with attribute values, device config with items, item filter and properties, and item
 * config with properties and operations.
 */
package com.zalnoren.mbs.impl.services.da.config.parser;

interface Tags {
    String CONFIGURATIONS = "configurations";
    String CONFIGURATION = "configuration";

    String CONFIG_RETRY = "config-retry";
    String CONFIG_PRIORITY = "config-priority";
    String DEVICE_FILTER = "device-filter";
    String LDAP = "ldap";

    String DEVICE_PROPERTIES = "device-properties";
    String UID = "uid";
    String NAME = "name";
    String TAGS = "tags";
    String TAG = "tag";
    String ATTRIBUTES = "attributes";
    String ATTRIBUTE = "attribute";
    String ARRAY_VALUE = "array-value";
    String MAP_VALUE = "map-value";
    String ELEMENT = "element";
    String CLASS = "class";

    String DEVICE_CONFIG = "device-config";
    String ITEMS = "items";
    String ITEM = "item";

    String ITEM_FILTER = "item-filter";
    String ITEM_PROPERTIES = "item-properties";
    String OBJECT_CLASS = "object-class";

    String ITEM_CONFIG = "item-config";
    String PROPERTIES = "properties";
    String PROPERTY = "property";
    String OPERATIONS = "operations";
    String OPERATION = "operation";
    String ARGS = "args";
    String ARG = "arg";
}
