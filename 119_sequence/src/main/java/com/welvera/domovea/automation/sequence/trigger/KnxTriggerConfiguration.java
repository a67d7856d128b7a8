package com.welvera.domovea.automation.sequence.trigger;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

public class KnxTriggerConfiguration {
    // The Knx trigger properties used to model it are:
    // 	- address (String): the KNX address.
    
    @CoverageIgnore(reason = "trivial")
	private KnxTriggerConfiguration() {
    
	}

	public static final String CONFIGURATION_PROPERTY_ADDRESS = "address";
	
    /**
     * Separator of parts in slash-form KNX addresses, e.g. "1/2/3" has three parts.
     */
    public static final char CHAR_DELIMITER_SLASH = '/';
}
