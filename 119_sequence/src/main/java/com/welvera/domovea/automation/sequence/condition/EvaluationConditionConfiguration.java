package com.welvera.domovea.automation.sequence.condition;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/** Constants used for condition evaluation configuration. */
public class EvaluationConditionConfiguration extends ComparisonConditionConfiguration {
    
    /** UID of sequence or functional item whose state is evaluated. */
    public static final String CONFIGURATION_PROPERTY_OPERAND_UID = "uid";
    
    /**
     * Property of sequence or functional item whose state is evaluated. In case of configurationLink, property must be
     * empty to take value of configurationLink.
     */
    
    public static final String CONFIGURATION_PROPERTY_OPERAND_PROPERTY = "property";
    
    /**
     * Private so the class only carries constants and cannot be instantiated, while still
     * inheriting the comparison constants; excluded from coverage since it is never called.
     */
    @CoverageIgnore(reason = "trivial")
    private EvaluationConditionConfiguration() {}
    
}
