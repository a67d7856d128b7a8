/*
 * Holds the tag names of a mapping configuration as shared string constants, mostly as a plural
 * name paired with its singular item name.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.config.parser;

/**
 * Interface fields are implicitly public, static and final, so any class implementing this
 * interface can use these names unqualified.
 */
public interface Tags {

    public static final String MAPPING_CONFIGS = "mapping-configs";
    public static final String MAPPING_CONFIG = "mapping-config";

    public static final String DEVICES = "devices";
    public static final String DEVICE = "device";
    public static final String DEVICE_PROPERTIES = "device-properties";
    public static final String DEVICE_PROPERTY = "device-property";

    public static final String TAGS = "tags";
    public static final String TAG = "tag";
    public static final String ATTRIBUTES = "attributes";
    public static final String ATTRIBUTE = "attribute";
    /**
     * These three names have no plural partner here, unlike the rest.
     */
    public static final String ARRAY_VALUE = "array-value";
    public static final String MAP_VALUE = "map-value";
    public static final String ELEMENT = "element";

    public static final String MAPPINGS = "mappings";
    public static final String MAPPING = "mapping";
    public static final String MAPPING_PROPERTIES = "mapping-properties";
    public static final String MAPPING_PROPERTY = "mapping-property";
}
