package com.welvera.domovea.automation.commons.trigger;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Configuration properties for daily triggers.
 * 
 */
public class DailyTriggerConfiguration extends PeriodicTriggerConfiguration {

    /** Number of day interval configuration property. */
    public static final String CONFIGURATION_PROPERTY_ALL_X_DAYS = "allXDays";

    
    /**
     * Private, so the class only serves as a holder of configuration key names. Subclassing still
     * works through the protected parent constructor.
     */
    @CoverageIgnore(reason = "trivial")
    private DailyTriggerConfiguration() {
        // Util class
    }
}
