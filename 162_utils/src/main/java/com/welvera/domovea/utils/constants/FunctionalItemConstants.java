/*
 * Shared constants for functional items: attribute keys, length limits for string and description
 * properties, and a three-part version pattern with its starting value. The private constructor
 * prevents instantiation.
 */
package com.welvera.domovea.utils.constants;

import java.util.regex.Pattern;

public class FunctionalItemConstants {

    private FunctionalItemConstants() {
    }

    public static final String ATTRIBUTE_FI_ITEM_UID = "itemUid";
    public static final String ATTRIBUTE_FI_MEASURE_TYPE = "measureType";
    public static final String ATTRIBUTE_IS_VISIBLE_KEY = "isVisible";
    public static final String ATTRIBUTE_FI_FACTORY_UID = "factory.uid";
    public static final String ATTRIBUTE_FI_FUNCTIONAL_ITEM_TYPE = "functionalItemType";

    public static final int STRING_PROPERTY_MAX_LENGTH = 100;

    public static final int DESCRIPTION_PROPERTY_MAX_LENGTH = 200;

    /**
     * The three groups capture major, minor and patch, so "2.10.3" yields "2", "10" and "3". Use
     * matcher().matches() to require the whole string, since find() would also accept
     * "v2.10.3-rc".
     */
    public static final String VERSION_PATTERN_STRING = "(\\d+)\\.(\\d+)\\.(\\d+)";
    public static final Pattern VERSION_PATTERN = Pattern.compile(VERSION_PATTERN_STRING);

    public static final String INITIAL_VERSION = "1.0.0";
}
