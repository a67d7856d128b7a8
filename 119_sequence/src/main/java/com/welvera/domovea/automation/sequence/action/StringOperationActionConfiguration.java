/*
 * Adds a third operand to the two-operand variable-operation keys, and its four keys follow the
 * same "operand.<n>.<suffix>" layout. The result and operation keys are inherited unchanged, and
 * the private constructor blocks instantiation.
 */
package com.welvera.domovea.automation.sequence.action;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class StringOperationActionConfiguration extends VariableOperationActionConfiguration
{
    public static final String CONFIGURATION_PROPERTY_OPERAND_3_USE_VARIABLE        =  "operand.3.useVariable";
    public static final String CONFIGURATION_PROPERTY_OPERAND_3_VALUE               =  "operand.3.value";
    public static final String CONFIGURATION_PROPERTY_OPERAND_3_UID                 =  "operand.3.uid";
    public static final String CONFIGURATION_PROPERTY_OPERAND_3_PROPERTY            =  "operand.3.property";

    @CoverageIgnore(reason="trivial")
    private StringOperationActionConfiguration()
    {}
}
