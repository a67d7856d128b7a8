package com.welvera.domovea.automation.commons.trigger;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Configuration properties for Yearly triggers.
 * 
 */
public class YearlyTriggerConfiguration extends PeriodicTriggerConfiguration {

    /** Mode configuration property. */
    public static final String CONFIGURATION_PROPERTY_MODE = "mode";
    
    /** Day configuration property. */
    public static final String CONFIGURATION_PROPERTY_DAY = "day";
    
    /** Month configuration property. */
    public static final String CONFIGURATION_PROPERTY_MONTH = "month";
    
    /** Rank configuration property. */
    public static final String CONFIGURATION_PROPERTY_RANK = "rank";
    
    /** Day of Week configuration property. */
    public static final String CONFIGURATION_PROPERTY_DAY_OF_WEEK = "dayOfWeek";

    
    
    /**
     * Private constructor keeps this constant holder from being created. The mode, day, rank and
     * dayOfWeek values match the monthly configuration keys. Month is the only key here with no
     * monthly counterpart.
     */
    @CoverageIgnore(reason = "trivial")
    private YearlyTriggerConfiguration() {
        // Util class
    }
}
