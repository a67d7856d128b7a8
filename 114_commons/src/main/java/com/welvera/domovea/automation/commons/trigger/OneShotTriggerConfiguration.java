package com.welvera.domovea.automation.commons.trigger;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Configuration properties OneShot triggers.
 * 
 */
public class OneShotTriggerConfiguration extends PeriodicTriggerConfiguration {

    /** Date configuration property. */
    public static final String CONFIGURATION_PROPERTY_DATE = "date";

    
    
    /**
     * Private constructor keeps this constant holder from being created. The date key sits
     * alongside the inherited time, start and end date keys.
     */
    @CoverageIgnore(reason = "trivial")
    private OneShotTriggerConfiguration() {
        // Util class
    }
}
