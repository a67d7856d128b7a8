package com.zalnoren.mbs.services.configtree;

/**
 * Holds configuration tree relevant enumerations.
 * 
 */
@Deprecated
public interface ConfigTreeConstants {
    /**
     * String is saved into configuration tree as property key with postfix param means that
     * it can be set/get as String.
     */
    public static final String STRING_PROP = "string";

    /**
     * Int is saved into configuration tree as property key-value pair with postfix param means
     * that it can be set/get as int.
     */
    public static final String INT_PROP = "int";

    /**
     * Char is saved into configuration tree as property key-value pair with postfix param means
     * that it can be set/get as char.
     */
    public static final String CHAR_PROP = "char";

    /**
     * Byte is saved into configuration tree as property key-value pair with postfix param means
     * that it can be set/get as byte.
     */
    public static final String BYTE_PROP = "byte";

    /**
     * Boolean is saved into configuration tree as property key-value pair with postfix param means
     * that it can be set/get as boolean.
     */
    public static final String BOOLEAN_PROP = "boolean";

    /**
     * Long is saved into configuration tree as property key-value pair with postfix param means
     * that it can be set/get as long.
     */
    public static final String LONG_PROP = "long";

    /**
     * Short is saved into configuration tree as property key with postfix param means that
     * it can be set/get as short.
     */
    public static final String SHORT_PROP = "short";

    /**
     * Double is saved into configuration tree as property key-value pair with postfix param means
     * that it can be set/get as double.
     */
    public static final String DOUBLE_PROP = "double";

    /**
     * Float is saved into configuration tree as property key-value pair with postfix param means
     * that it can be set/get as float.
     */
    public static final String FLOAT_PROP = "float";


    /**
     * Int array is saved into configuration tree as property key-value pair with postfix param
     * means that it can be set/get as int[].
     */
    public static final String INT_ARRAY_PROP = INT_PROP + "[]";

    /**
     * Char array is saved into configuration tree as property key-value pair with postfix param
     * means that it can be set/get as char[].
     */
    public static final String CHAR_ARRAY_PROP = CHAR_PROP + "[]";

    /**
     * Byte array is saved into configuration tree as property key-value pair with postfix param
     * means that it can be set/get as byte[].
     */
    public static final String BYTE_ARRAY_PROP = BYTE_PROP + "[]";

    /**
     * String array is saved into configuration tree as property key-value pair with postfix param
     * means that it can be set/get as String[].
     */
    public static final String STRING_ARRAY_PROP = STRING_PROP + "[]";

    /**
     * Boolean array is saved into configuration tree as property key-value pair with postfix param
     * means that it can be set/get as boolean[].
     */
    public static final String BOOLEAN_ARRAY_PROP = BOOLEAN_PROP + "[]";

    /**
     * Long array is saved into configuration tree as property key-value pair with postfix param
     * means that it can be set/get as long[].
     */
    public static final String LONG_ARRAY_PROP = LONG_PROP + "[]";

    /**
     * Short array is saved into configuration tree as property key-value pair with postfix param
     * means that it can be set/get as short[].
     */
    public static final String SHORT_ARRAY_PROP = SHORT_PROP + "[]";

    /**
     * Float array is saved into configuration tree as property key-value pair with postfix param
     * means that it can be set/get as float[].
     */
    public static final String FLOAT_ARRAY_PROP = FLOAT_PROP + "[]";

    /**
     * Double array is saved into configuration tree as property key-value pair with postfix param
     * means that it can be set/get as double[].
     */
    public static final String DOUBLE_ARRAY_PROP = DOUBLE_PROP + "[]";

    /**
     * Dictionary is saved into configuration tree as property key with postfix param means that
     * it can be set/get as map/dictionary.
     */
    public static final String MAP_PROP = "map";
}
