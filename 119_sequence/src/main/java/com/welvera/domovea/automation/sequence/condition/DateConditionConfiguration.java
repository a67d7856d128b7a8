/*
 * Holds the configuration key that names the date format of a date condition, on top of the
 * comparison keys it inherits.
 */
package com.welvera.domovea.automation.sequence.condition;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/** Constants used for condition date configuration. */
public class DateConditionConfiguration extends ComparisonConditionConfiguration {
    
    /** Date format. */
    public static final String CONFIGURATION_PROPERTY_DATE_FORMAT = "dateFormat";
    
    /**
     * The private constructor blocks instances and subclasses, so the key is only read statically.
     */
    @CoverageIgnore(reason = "trivial")
    private DateConditionConfiguration() {}
    
}
