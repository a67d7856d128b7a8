/*
 * Holds the configuration keys of a variable operation: two operands, a result and the operation
 * itself. The constructor is protected so that StringOperationActionConfiguration can extend this
 * class and add a third operand.
 */
package com.welvera.domovea.automation.sequence.action;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class VariableOperationActionConfiguration
{
    /**
     * Each operand is described by four keys built as "operand.<n>.<suffix>", with the suffixes
     * useVariable, value, uid and property. Operand 3 in StringOperationActionConfiguration
     * repeats this layout.
     */
    public static final String CONFIGURATION_PROPERTY_OPERAND_1_USE_VARIABLE        =  "operand.1.useVariable";
    public static final String CONFIGURATION_PROPERTY_OPERAND_1_VALUE               =  "operand.1.value";
    public static final String CONFIGURATION_PROPERTY_OPERAND_1_UID                 =  "operand.1.uid";
    public static final String CONFIGURATION_PROPERTY_OPERAND_1_PROPERTY            =  "operand.1.property";

    public static final String CONFIGURATION_PROPERTY_OPERAND_2_USE_VARIABLE        =  "operand.2.useVariable";
    public static final String CONFIGURATION_PROPERTY_OPERAND_2_VALUE               =  "operand.2.value";
    public static final String CONFIGURATION_PROPERTY_OPERAND_2_UID                 =  "operand.2.uid";
    public static final String CONFIGURATION_PROPERTY_OPERAND_2_PROPERTY            =  "operand.2.property";

    public static final String CONFIGURATION_PROPERTY_RESULT_UID                    =  "result.uid";

    public static final String CONFIGURATION_PROPERTY_VARIABLE_OPERATION            =  "operation";
    
    @CoverageIgnore(reason="trivial")
    protected VariableOperationActionConfiguration()
    {}
}
