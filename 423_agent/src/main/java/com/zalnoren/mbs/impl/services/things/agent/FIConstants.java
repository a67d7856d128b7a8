/*
 * Collects the string keys shared by the agent classes, including feature section names such as
 * attributes, status, configuration and events. It also holds the attribute key that links a
 * feature to a representation thing and the prefix for configuration properties. One Boolean flag
 * is read when the class initializes. The private constructor prevents any instance from being
 * created.
 */
package com.zalnoren.mbs.impl.services.things.agent;

import com.zalnoren.util.security.SecurityUtil;

public final class FIConstants {
    /**
     * Used only to read the flag below.
     */
    private static final SecurityUtil SECURITY_UTIL = new SecurityUtil(false);

    public static final String DEVICE_INFO_FEATURE_ID = "DeviceInfo";
    /**
     * Attribute key for connecting features into thing.
     * Defined by the agent
     */
    public static final String REPRESENTATION_THING_ID = "representation.thingId";

    // Configuration properties
    public static final String CONFIGURATION_PROPERTY_PREFIX = "configuration/";
    // Feature sections
    public static final String FEATURE_PROPERTY_ATTRIBUTES = "attributes";
    public static final String CONFIGURATION_NAME = "name";
    public static final String CONFIGURATION_TAGS = "tags";
    public static final String FEATURE_PROPERTY_STATUS = "status";
    public static final String FEATURE_PROPERTY_CONFIGURATION = "configuration";
    public static final String FEATURE_PROPERTY_EVENTS = "events";
    public static final String ITEM_UID_ATTRIBUTE = "item.uid";

    /**
     * Read once when the class initializes, so later changes to the property are not seen until
     * the class loads again.
     */
    public static final Boolean FACTORY_TYPES_AS_THING =
            SECURITY_UTIL.getBooleanProperty("mbs.things.agent.factory.thing");

    /**
     * Throwing here blocks creation by reflection too, not only by ordinary calls.
     */
    private FIConstants() {
        throw new AssertionError("This class should not be instantiated");
    }
}
