package com.hg.osgi.fwk.services.platform;

/**
 * Represents the different states in which the watchdog can be set.
 * 
 *
 */
public enum WatchdogState {

    /**
     * Indicates that the watchdog is stopped.
     */
    STOP(0),

    /**
     * Indicates that the watchdog is started.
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
    WatchdogState(final int intValue) {
        // STOP maps to 0 and START to 1; getEnum depends on these values being unique.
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
     * @return WatchdogState enum
     */
    public static WatchdogState getEnum(final int intValue) {
        // Returns the first constant whose int value matches, so duplicate values would hide later
        // constants.
        for (WatchdogState watchdogStateEnum : values()) {
            if (watchdogStateEnum.getIntValue() == intValue) {
                return watchdogStateEnum;
            }
        }
        // Unknown ints such as 5 give null, so callers must null-check before using the result.
        return null;
    }
}
