/*
 * Holds the configuration keys of a variable-assignment action as constants, and the private
 * constructor keeps the class from being instantiated. The assigned variable uses the bare "uid"
 * key. The assignment source's keys share the "assignement." prefix and sit next to a plain
 * "value" key.
 */
package com.welvera.domovea.automation.sequence.action;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class AssignmentVariableActionConfiguration
{
    public static final String CONFIGURATION_PROPERTY_ASSIGNED_VARIABLE_UID          =  "uid";
    public static final String CONFIGURATION_PROPERTY_ASSIGNMENT_UID                 =  "assignement.uid";
    public static final String CONFIGURATION_PROPERTY_ASSIGNMENT_PROPERTY            =  "assignement.property";
    public static final String CONFIGURATION_PROPERTY_ASSIGNMENT_USE_VARIABLE        =  "assignement.useVariable";
    public static final String CONFIGURATION_PROPERTY_VALUE                          =  "value";

    @CoverageIgnore(reason="trivial")
    private AssignmentVariableActionConfiguration()
    {}
}
