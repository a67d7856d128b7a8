/*
 * Holds the integer status codes reported for attribute access operations and turns a code into
 * the name of its constant for logs and messages. The codes are plain int constants rather than a
 * Java enum, so raw status values from a frame can be compared with them or used as switch labels
 * directly. The class keeps no state.
 */
package com.zalnoren.mbs.services.zigbee.metadata.provider;

/**
 * ZigBee Status Enumeration Information for attribute access operations.
 *
 */
public final class ZCLStatusEnumeration {

    /**
     * Codes run from 0 to 194 with gaps; a value in a gap, such as 127, matches no constant.
     */
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    public static final int NOT_AUTHORIZED = 126;
    public static final int MALFORMED_COMMAND = 128;
    public static final int UNSUP_CLUSTER_COMMAND = 129;
    public static final int UNSUP_GENERAL_COMMAND = 130;
    public static final int UNSUP_MANUF_CLUSTER_COMMAND = 131;
    public static final int UNSUP_MANUF_GENERAL_COMMAND = 132;
    public static final int INVALID_FIELD = 133;
    public static final int UNSUPPORTED_ATTRIBUTE = 134;
    public static final int INVALID_VALUE = 135;
    public static final int READ_ONLY = 136;
    public static final int INSUFFICIENT_SPACE = 137;
    public static final int DUPLICATE_EXISTS = 138;
    public static final int NOT_FOUND = 139;
    public static final int UNREPORTABLE_ATTRIBUTE = 140;
    public static final int INVALID_DATA_TYPE = 141;
    public static final int ABORT = 149;
    public static final int INVALID_IMAGE = 150;
    public static final int REQUIRE_MORE_IMAGE = 153;
    public static final int HARDWARE_FAILURE = 192;
    public static final int SOFTWARE_FAILURE = 193;
    public static final int CALIBRATION_ERROR = 194;

    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private ZCLStatusEnumeration() {}

    /**
     * Maps a code to its constant's name through a single switch; a new constant also needs its
     * own case here, or it falls through to the default text.
     */
    public static String toString(int status) {
        // Case order does not matter, because each label is a distinct compile-time constant; two
        // constants sharing a value would stop compilation.
        switch (status) {
        case ZCLStatusEnumeration.SUCCESS:
            return "SUCCESS";
        case ZCLStatusEnumeration.FAILURE:
            return "FAILURE";
        case ZCLStatusEnumeration.UNSUPPORTED_ATTRIBUTE:
            return "UNSUPPORTED_ATTRIBUTE";
        case ZCLStatusEnumeration.INVALID_DATA_TYPE:
            return "INVALID_DATA_TYPE";
        case ZCLStatusEnumeration.DUPLICATE_EXISTS:
            return "DUPLICATE_EXISTS";
        case ZCLStatusEnumeration.INVALID_FIELD:
            return "INVALID_FIELD";
        case ZCLStatusEnumeration.NOT_FOUND:
            return "NOT_FOUND";
        case ZCLStatusEnumeration.UNREPORTABLE_ATTRIBUTE:
            return "UNREPORTABLE_ATTRIBUTE";
        case ZCLStatusEnumeration.INVALID_VALUE:
            return "INVALID_VALUE";
        case ZCLStatusEnumeration.INSUFFICIENT_SPACE:
            return "INSUFFICIENT_SPACE";
        case ZCLStatusEnumeration.MALFORMED_COMMAND:
            return "MALFORMED_COMMAND";
        case ZCLStatusEnumeration.UNSUP_CLUSTER_COMMAND:
            return "UNSUP_CLUSTER_COMMAND";
        case ZCLStatusEnumeration.UNSUP_GENERAL_COMMAND:
            return "UNSUP_GENERAL_COMMAND";
        case ZCLStatusEnumeration.UNSUP_MANUF_CLUSTER_COMMAND:
            return "UNSUP_MANUF_CLUSTER_COMMAND";
        case ZCLStatusEnumeration.UNSUP_MANUF_GENERAL_COMMAND:
            return "UNSUP_MANUF_GENERAL_COMMAND";
        case ZCLStatusEnumeration.ABORT:
            return "ABORT";
        case ZCLStatusEnumeration.READ_ONLY:
            return "READ_ONLY";
        case ZCLStatusEnumeration.HARDWARE_FAILURE:
            return "HARDWARE_FAILURE";
        case ZCLStatusEnumeration.SOFTWARE_FAILURE:
            return "SOFTWARE_FAILURE";
        case ZCLStatusEnumeration.CALIBRATION_ERROR:
            return "CALIBRATION_ERROR";
        case ZCLStatusEnumeration.INVALID_IMAGE:
            return "INVALID_IMAGE";
        case ZCLStatusEnumeration.REQUIRE_MORE_IMAGE:
            return "REQUIRE_MORE_IMAGE";
        // Any unmatched code, negative ones included, lands here, so the result is never null; for
        // example, 200 gives "Unknown status 200".
        default:
            return "Unknown status " + status;
        }
    }

}
