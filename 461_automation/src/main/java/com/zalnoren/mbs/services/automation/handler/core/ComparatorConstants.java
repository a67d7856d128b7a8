package com.zalnoren.mbs.services.automation.handler.core;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Defines constants related to the Comparator handler.
 */
@ProviderType
public interface ComparatorConstants {

    /*
     * Unique identifier defined for the handler that performs
     * comparison operation between two values.
     */
    public static final String COMPARATOR_CONDITION_UID = "condition.Comparator";

    /*
     * Defines the name of the input that specifies the first operand used 
     * for the comparison operation.
     */
    public static final String LEFT_OPERAND = "leftOperand";

    /*
     * Defines the name of the input that specifies the second operand used 
     * for the comparison operation.
     */
    public static final String RIGHT_OPERAND = "rightOperand";

    /* 
     * Defines the name of the constant input that specifies the comparison 
     * operation.
     */
    public static final String OPERATION = "operation";

    /*
     * Defines the value of the 'equal to' operation.
     */
    public static final String OPERATION_EQUAL = "=";

    /*
     * Defines the value of the 'not equal to' operation.
     */
    public static final String OPERATION_NOT_EQUAL = "!=";

    /*
     * Defines the value of the 'greater than' operation.
     */
    public static final String OPERATION_GREATER = ">";

    /*
     * Defines the value of the 'less than' operation.
     */
    public static final String OPERATION_LESS = "<";

    /*
     * Defines the value of the 'greater than or equal to' operation.
     */
    public static final String OPERATION_GREATER_OR_EQUAL = ">=";

    /*
     * Defines the value of the 'less than or equal to' operation.
     */
    public static final String OPERATION_LESS_OR_EQUAL = "<=";
}
