package com.welvera.domovea.automation.commons.trigger;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Holds the configuration key names shared by daily, weekly, monthly, yearly and one-shot
 * triggers. Subclasses add only their own keys, so a renamed value here changes the key for all of
 * them.
 */
public class PeriodicTriggerConfiguration {
	
    // Config properties
	
    /** Time program mode configuration property. */
    public static final String CONFIGURATION_PROPERTY_TIME_PROGRAM_MODE = "timeProgramMode";
    
    /** Time trigger configuration property. */
    public static final String CONFIGURATION_PROPERTY_TIME = "time";
    
    /** Offset trigger configuration property. */
    public static final String CONFIGURATION_PROPERTY_OFFSET = "offset";
    
    /** Sun position trigger configuration property (used when automation is programmed as "Based on sunrise/ set position"). */
    public static final String CONFIGURATION_PROPERTY_SUN_POSITION = "sunPosition";
    
    /** Longitude trigger configuration property. */
    public static final String CONFIGURATION_PROPERTY_LONGITUDE = "longitude";

    /** Latitude trigger configuration property. */
    public static final String CONFIGURATION_PROPERTY_LATITUDE = "latitude";

    /** Start date configuration property. */
    public static final String CONFIGURATION_PROPERTY_START_DATE = "startDate";

    /** End date configuration property. */
    public static final String CONFIGURATION_PROPERTY_END_DATE = "endDate";

    
    /**
     * Protected rather than private so the trigger-specific subclasses can extend it. Nothing in
     * these classes creates an instance.
     */
    @CoverageIgnore(reason = "trivial")
    protected PeriodicTriggerConfiguration() {
        // Util class
    }
}
