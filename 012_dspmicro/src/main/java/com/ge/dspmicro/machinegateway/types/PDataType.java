/*
 * Maps Java boxed values to a type name and back, so a value stored as text together with its type
 * name can be rebuilt as the same boxed type. typeOf gives the name for a value, and the
 * two-argument valueOf reverses it from the stored text.
 */
package com.ge.dspmicro.machinegateway.types;

/**
 * The type of a data value, as written to and read back from JSON.
 */
public enum PDataType {
    /**
     * UNKNOWN covers null and any class not listed. STRING and UNKNOWN both come back from valueOf
     * as the text itself.
     */
    BOOLEAN, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, STRING, UNKNOWN;

    /** The type of the given value; UNKNOWN for null or any other class. */
    public static PDataType typeOf(Object value) {
        if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof Byte) {
            return BYTE;
        } else if (value instanceof Short) {
            return SHORT;
        } else if (value instanceof Integer) {
            return INTEGER;
        } else if (value instanceof Long) {
            return LONG;
        } else if (value instanceof Float) {
            return FLOAT;
        } else if (value instanceof Double) {
            return DOUBLE;
        } else if (value instanceof String) {
            return STRING;
        }
        return UNKNOWN;
    }

    /**
     * Rebuilds a value of the named type from its text; text of an unknown or missing type stays
     * text.
     */
    public static Object valueOf(String value, String datatype) {
        // With no text there is nothing to parse, and with no type name the text is returned as it
        // is.
        if (value == null || datatype == null) {
            return value;
        }
        PDataType type;
        try {
            // This calls the enum's built-in one-argument valueOf, not this method. Trimming and
            // upper-casing let " integer " match INTEGER, and a name that matches no constant
            // throws IllegalArgumentException, caught below.
            type = valueOf(datatype.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return value;
        }
        // Parsing runs outside the try, so text that does not parse, such as ("4.2", "INTEGER"),
        // throws NumberFormatException to the caller. Boolean.valueOf never throws: it turns
        // anything but "true", in any case, into false.
        switch (type) {
        case BOOLEAN:
            return Boolean.valueOf(value);
        case BYTE:
            return Byte.valueOf(value);
        case SHORT:
            return Short.valueOf(value);
        case INTEGER:
            return Integer.valueOf(value);
        case LONG:
            return Long.valueOf(value);
        case FLOAT:
            return Float.valueOf(value);
        case DOUBLE:
            return Double.valueOf(value);
        default:
            return value;
        }
    }
}
