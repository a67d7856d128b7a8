package com.welvera.domovea.automation.sequence.condition;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/** Constants used for generic script condition configuration. */
public class GenericScriptConditionConfiguration {
    
    /** Comparison operator > */
    public static final String COMPARISON_OPERATOR_SUPERIOR = ">";
    /** Comparison operator >= */
    public static final String COMPARISON_OPERATOR_SUPERIOR_OR_EQUAL = ">=";
    /** Comparison operator < */
    public static final String COMPARISON_OPERATOR_INFERIOR = "<";
    /** Comparison operator <= */
    public static final String COMPARISON_OPERATOR_INFERIOR_OR_EQUAL = "<=";
    /** Comparison operator == */
    public static final String COMPARISON_OPERATOR_EQUAL = "==";
    /** Comparison operator != */
    public static final String COMPARISON_OPERATOR_NOT_EQUAL = "!=";
    
    /** Use or not other variable properties. */
    public static final String CONFIGURATION_PROPERTY_USE_VARIABLE = "useVariable";
    /** UID of variable that defines value to compare. */
    public static final String CONFIGURATION_PROPERTY_UID_VARIABLE = "uidVariable";
    
    /**
     * Protected rather than private so that configuration classes such as the logical one can
     * extend this class and inherit its operator constants; no instance is expected otherwise.
     */
    @CoverageIgnore(reason = "trivial")
    protected GenericScriptConditionConfiguration() {}
    
}
