package com.hg.osgi.fwk.services.platform;

/**
 * Represents the different states in which a process can be set.
 * 
 *
 */
public enum ServiceState {

    /**
     * Indicates that the process is stopped.
     */
    STOP(0),

    /**
     * Indicates that the process is started.
     */
    START(1);

    /**
     * The intValue attribute.
     */
    private int intValue;

    /**
     * Constructor.
     * 
     * @param intValue
     *            Sets the int value of the enum.
     */
    ServiceState(final int intValue) {
        // The int values are the external encoding used by getEnum, so STOP stays 0 and START
        // stays 1.
        this.intValue = intValue;
    }

    /**
     * Gets the int value.
     * 
     * @return The int value
     */
    public int getIntValue() {
        return this.intValue;
    }

    /**
     * Gets the enum value from an int value.
     *
     * @param intValue
     *            The int value which will be compared.
     * @return State enum
     */
    public static ServiceState getEnum(final int intValue) {
        // Linear scan over values; with two constants the cost is negligible.
        for (ServiceState serviceStateEnum : values()) {
            if (serviceStateEnum.getIntValue() == intValue) {
                return serviceStateEnum;
            }
        }
        // Any unmatched int, for example 2 or -1, yields null rather than an exception.
        return null;

    }
}
