package com.welvera.domovea.automation.commons.trigger;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Configuration properties for Weekly triggers.
 * 
 */
public class WeeklyTriggerConfiguration extends PeriodicTriggerConfiguration {

    /** Number of week interval configuration property. */
    public static final String CONFIGURATION_PROPERTY_ALL_X_WEEKS = "allXWeeks";
    
    /** Days configuration property. */
    public static final String CONFIGURATION_PROPERTY_DAYS = "days";

    /**
     * Private constructor keeps this constant holder from being created. Weekly triggers read
     * allXWeeks and days on top of the inherited periodic keys.
     */
    @CoverageIgnore(reason = "trivial")
    private WeeklyTriggerConfiguration() {
        // Util class
    }
}
