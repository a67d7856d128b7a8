package com.welvera.domovea.automation.sequence.condition;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/** Constants used for condition knx configuration. */
public class KnxConditionConfiguration extends ComparisonConditionConfiguration {
    
    /** Major datapoint type used. */
    public static final String CONFIGURATION_PROPERTY_DATAPOINT_TYPE_MAJOR = "majorDatapointType";
    /** Minor datapoint type used. */
    public static final String CONFIGURATION_PROPERTY_DATAPOINT_TYPE_MINOR = "minorDatapointType";
    /** KNX group address configured. */
    public static final String CONFIGURATION_PROPERTY_ADDRESS = "address";
    
    /**
     * Private so this constants holder is never instantiated; it still inherits the comparison
     * constants, and the annotation drops the uncalled constructor from coverage.
     */
    @CoverageIgnore(reason = "trivial")
    private KnxConditionConfiguration() {}
    
}
