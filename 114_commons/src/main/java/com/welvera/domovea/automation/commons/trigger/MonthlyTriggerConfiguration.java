package com.welvera.domovea.automation.commons.trigger;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Configuration properties for Monthly triggers.
 * 
 */
public class MonthlyTriggerConfiguration extends PeriodicTriggerConfiguration {

    /** Number of month interval configuration property. */
    public static final String CONFIGURATION_PROPERTY_ALL_X_MONTHS = "allXMonths";
    
    /** Mode configuration property. */
    public static final String CONFIGURATION_PROPERTY_MODE = "mode";
    
    /** Day configuration property. */
    public static final String CONFIGURATION_PROPERTY_DAY = "day";
    
    /** Rank configuration property. */
    public static final String CONFIGURATION_PROPERTY_RANK = "rank";
    
    /** Day of Week configuration property. */
    public static final String CONFIGURATION_PROPERTY_DAY_OF_WEEK = "dayOfWeek";
    
    /**
     * Private constructor keeps this constant holder from being created. The mode, day, rank and
     * dayOfWeek keys share their string values with the yearly configuration, so both must change
     * together.
     */
    @CoverageIgnore(reason = "trivial")
    private MonthlyTriggerConfiguration() {
        // Util class
    }
}
