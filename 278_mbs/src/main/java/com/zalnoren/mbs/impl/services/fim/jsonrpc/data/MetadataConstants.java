package com.zalnoren.mbs.impl.services.fim.jsonrpc.data;

/**
 * Metadata's constants.
 */
public interface MetadataConstants
{
    /**
     * The constant defines the type's name
     */
    String CLASS_NAME = "className";

    /**
     * The constant defines the type's version
     */
    String VERSION = "version";

    /**
     * The constant defines the bean's fields metadata
     */
    String FIELDS = "fields";

    /**
     * The constant defines the bean's factory UID
     */
    String FACTORY_UID = "factoryUID";

    /**
     * The constant marks the field as writable
     */
    String WRITABLE = "writable";

    /**
     * The constant marks the field as readable
     */
    String READABLE = "readable";

    /**
     * The constant marks the field as eventable
     */
    String EVETABLE = "eventable";

    /**
     * The constant defines the field's type
     */
    String TYPE = "type";

    /**
     * The constant defines the field's step of changing
     */
    String STEP = "step";

    /**
     * The constant defines min value of the field
     */
    String MIN = "min";

    /**
     * The constant defines max value of the field
     */
    String MAX = "max";

    /**
     * The constant defines the regular expression of the field's value
     */
    String REGEX = "regex";

    /**
     * The constant defines the field's values
     */
    String ENUMERATION = "enumeration";

    /**
     * The constant defines the type's classes metadata
     */
    String CLASSES = "classes";

    /**
     * The constant defines the type's operation's parameters metadata
     */
    String PARAMETERS_METADATA = "parametersTypes";

    /**
     * The constant defines the operation's return value metadata
     */
    String RETURN_METADATA = "returnType";

    /**
     * The operation's name of the event
     */
    String INFO_EVENT_NAME = "eventName";
    /**
     * The event's property names(in the same order as the parameters)
     */
    String INFO_EVENT_PROPERTIES = "eventProperties";
}
