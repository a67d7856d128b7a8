/*
 * Holds the keys of an if action: a condition set, one action list for the true branch and one for
 * the false branch. The "conditions" string is the same one the while action uses.
 */
package com.welvera.domovea.automation.sequence.action;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class IfActionConfiguration
{
    public static final String CONFIGURATION_PROPERTY_CONDITIONS                       = "conditions";
    public static final String CONFIGURATION_PROPERTY_ACTIONS_TRUE                     = "actionsTrue";
    public static final String CONFIGURATION_PROPERTY_ACTIONS_FALSE                    = "actionsFalse";

    @CoverageIgnore(reason="trivial")
    private IfActionConfiguration()
    {}
}
