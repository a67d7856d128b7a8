package com.welvera.domovea.automation.sequence.condition;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Constants shared by the configurations of the conditions that compare a value. */
public class ComparisonConditionConfiguration {

    /** The comparison operators a comparing condition accepts. */
    public static final Set<String> COMPARISON_OPERATORS_ACCEPTED = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("==", "!=", ">", ">=", "<", "<=")));

    /** Only subclasses, which are holders of constants, extend it. */
    protected ComparisonConditionConfiguration() {
    }
}
