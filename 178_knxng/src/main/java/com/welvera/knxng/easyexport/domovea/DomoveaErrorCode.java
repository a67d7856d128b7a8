package com.welvera.knxng.easyexport.domovea;

/**
 * Represents the error codes returned by the domovea server.
 */
public enum DomoveaErrorCode {

    /**
     * No error.
     */
    NO_ERROR(0),

    /**
     * Unknown error.
     */
    UNKNOWN_ERROR(-1),

    /**
     * Bad Xml Format error.
     */
    BAD_XML_FORMAT(-101),

    /**
     * Unknown Xml Version.
     */
    UNKNOWN_XML_VERSION(-102),

    /**
     * State already Pending.
     */
    ALREADY_PENDING(-103),

    /**
     * Bad Contract Id.
     */
    BAD_CONTRACT_ID(-106),

    /**
     * the id has already been used.
     */
    ID_ALREADY_USED(-107),

    /**
     * sending the configuration had an error
     */
    SEND_CONFIG_ERROR(-108);

    /**
     * The int value of the error code.
     */
    private int intValue;

    /**
     * Constructor of the enum.
     * 
     * @param intValue
     *            The int value of the enum.
     */
    private DomoveaErrorCode(final int intValue) {
        this.intValue = intValue;
    }

    /**
     * Get the int value of the enum.
     * 
     * @return The int value of the emun.
     */
    public int getIntValue() {
        return this.intValue;
    }

    /**
     * Get the DomoveaErrorCode Enum from an int value.
     * 
     * @param intValue
     *            The int value to get.
     * @return The error code related to the int value. Return
     *         UNKNOWN_ERROR for an unknown value.
     */
    public static DomoveaErrorCode getEnum(final int intValue) {
        // Linear search over the few constants; an unlisted code, 0 aside, maps to UNKNOWN_ERROR,
        // e.g. -104 gives UNKNOWN_ERROR.
        for (final DomoveaErrorCode errorEnum : DomoveaErrorCode.values()) {
            if (errorEnum.getIntValue() == intValue) {
                return errorEnum;
            }
        }
        // Never returns null.
        return DomoveaErrorCode.UNKNOWN_ERROR;
    }
}
