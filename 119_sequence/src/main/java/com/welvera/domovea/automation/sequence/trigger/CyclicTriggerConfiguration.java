package com.welvera.domovea.automation.sequence.trigger;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Holds key names only, and the private constructor blocks instantiation. Keep the values matching
 * the property list below.
 */
public class CyclicTriggerConfiguration {
    // The cyclic trigger properties used to model it are:
    // 	- interval: the interval between 2 consecutive sequence triggering.
    // 	- enable: whether the cyclic trigger is enabled.

    @CoverageIgnore(reason = "trivial")
	private CyclicTriggerConfiguration() {
        
    }

	public static final String CONFIGURATION_PROPERTY_INTERVAL = "interval";

	public static final String CONFIGURATION_PROPERTY_ENABLE = "enable";
}
