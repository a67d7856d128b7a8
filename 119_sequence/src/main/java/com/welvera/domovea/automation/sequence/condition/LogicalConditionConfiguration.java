package com.welvera.domovea.automation.sequence.condition;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Constants used for condition logical script configuration. */
public class LogicalConditionConfiguration extends GenericScriptConditionConfiguration {
    
    /** List of conditions. */
    public static final String CONFIGURATION_PROPERTY_CONDITIONS = "conditions";
    /** Logical operator used for comparison between multiple elements of conditions list. */
    public static final String CONFIGURATION_PROPERTY_LOGICAL_OPERATOR = "operator";
    /** Logical and operator. */
    public static final String AND = "and";
    /** Logical nand operator. */
    public static final String NAND = "nand";
    /** Logical or operator. */
    public static final String OR = "or";
    /** Logical nor operator. */
    public static final String NOR = "nor";
    /** Logical xor operator. */
    public static final String XOR = "xor";
    /** Logical xnor operator. */
    public static final String XNOR = "xnor";
    /** Logical operators accepted. */
    public static final Set<String> LOGICAL_OPERATORS_ACCEPTED;
    static {
        // Built as a mutable set first because the final field can be assigned only once, in this
        // static block.
        Set<String> operators = new HashSet<String>();
        operators.add(AND);
        operators.add(NAND);
        operators.add(OR);
        operators.add(NOR);
        operators.add(XOR);
        operators.add(XNOR);
        // Wrapped as unmodifiable so callers checking an operator against this set cannot add or
        // remove entries; any attempt throws UnsupportedOperationException.
        LOGICAL_OPERATORS_ACCEPTED = Collections.unmodifiableSet(operators);
    }
    /** Default logical operator used if no one is set. */
    public static final String DEFAULT_LOGICAL_OPERATOR = AND;
    
    /**
     * Private so this class only exposes constants; it extends the generic script configuration to
     * reuse the comparison operators and variable property keys.
     */
    @CoverageIgnore(reason = "trivial")
    private LogicalConditionConfiguration() {}
    
}
