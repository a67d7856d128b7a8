package com.zalnoren.mbs.services.automation.handler.core;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Defines constants related to the SunPosition handler.
 */
@ProviderType
public interface SunPositionConstants {

    /*
     * Unique identifier defined for the handler that triggers on a specific sun position.
     */
    public static final String SUN_POSITION_TRIGGER_UID = "trigger.SunPosition";

    /*
     * Unique identifier defined for the handler that verifies if the current sun position is in
     * the specified interval.
     */
    public static final String SUN_POSITION_CONDITION_UID = "condition.SunPosition";

    /*
     * Defines the name of the input used for specifying the latitude of the device.
     */
    public static final String SUN_POSITION_LATITUDE = "latitude";

    /*
     * Defines the name of the input used for specifying the longitude of the device.
     */
    public static final String SUN_POSITION_LONGITUDE = "longitude";

    /*
     * Defines the name of the input used for specifying offset for set an interval before or 
     * after an event, e.g 10 minutes after sunrise.
     */
    public static final String SUN_POSITION_OFFSET = "offset";

    /*
     * Defines the name of the input used for specifying computed values related to specific 
     * events, i.e sunrise, sunset.
     */
    public static final String SUN_POSITION_EVENT = "event";

    /*
     * Defines the value that indicates the official moment when the sun falls below the horizon.
     */
    public static final String EVENT_SUNSET = "sunset";

    /*
     * Defines the value that indicates the official moment when sunlight first appears in the 
     * morning.
     */
    public static final String EVENT_SUNRISE = "sunrise";

    /*
     * Defines the name of the constant input that specifies the comparison
     * operation.
     */
    public static final String OPERATION = "operation";

    /*
     * Defines the value of the 'before' operation.
     */
    public static final String OPERATION_BEFORE = "before";

    /*
     * Defines the value of the 'after' operation.
     */
    public static final String OPERATION_AFTER = "after";
}
