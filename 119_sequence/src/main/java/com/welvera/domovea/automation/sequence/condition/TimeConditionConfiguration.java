/*
 * Holds the configuration key that names the time format of a time condition, on top of the
 * comparison keys it inherits.
 */
package com.welvera.domovea.automation.sequence.condition;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/** Constants used for condition time configuration. */
public class TimeConditionConfiguration extends ComparisonConditionConfiguration {
    
    /** Time format. */
    public static final String CONFIGURATION_PROPERTY_TIME_FORMAT = "timeFormat";
    
    /**
     * The private constructor blocks instances and subclasses, so the key is only read statically.
     */
    @CoverageIgnore(reason = "trivial")
    private TimeConditionConfiguration() {}
    
}
