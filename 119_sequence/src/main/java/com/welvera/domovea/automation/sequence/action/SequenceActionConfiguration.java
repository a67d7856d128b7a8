/*
 * Holds the keys of an action that targets another sequence: that sequence's uid and the operation
 * to apply, plus the inherited variable keys.
 */
package com.welvera.domovea.automation.sequence.action;

import com.welvera.domovea.automation.commons.action.UsingVariableActionConfiguration;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class SequenceActionConfiguration extends UsingVariableActionConfiguration
{
    public static final String CONFIGURATION_PROPERTY_UID_SEQUENCE                 = "uid";
    public static final String CONFIGURATION_PROPERTY_OPERATION_SEQUENCE           = "operation";

    @CoverageIgnore(reason="trivial")
    private SequenceActionConfiguration()
    {}
}
