package com.welvera.domovea.automation.commons.trigger;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Configuration properties for event triggers.
 * 
 */
public class EventTriggerConfiguration {

    /** Topic configuration property. */
    public static final String CONFIGURATION_PROPERTY_TOPIC = "topic";

    
    /**
     * Private constructor keeps this constant holder from being created. This class does not
     * extend the periodic configuration, so event triggers carry no time or date keys.
     */
    @CoverageIgnore(reason = "trivial")
    private EventTriggerConfiguration() {
        // Util class
    }
}
