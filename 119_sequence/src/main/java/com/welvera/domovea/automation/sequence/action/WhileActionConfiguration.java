/*
 * Holds the two keys of a while action, a condition set and an action list, and uses the same
 * "conditions" string as the if action.
 */
package com.welvera.domovea.automation.sequence.action;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class WhileActionConfiguration
{
    public static final String CONFIGURATION_PROPERTY_CONDITIONS           = "conditions";
    public static final String CONFIGURATION_PROPERTY_ACTIONS              = "actions";

    @CoverageIgnore(reason="trivial")
    private WhileActionConfiguration()
    {}
}
