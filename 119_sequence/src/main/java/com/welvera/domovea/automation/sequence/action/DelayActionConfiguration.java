/*
 * Holds the single "delay" configuration key of a delay action, and the private constructor blocks
 * instantiation.
 */
package com.welvera.domovea.automation.sequence.action;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class DelayActionConfiguration
{
    public static final String CONFIGURATION_PROPERTY_DELAY                             = "delay";

    @CoverageIgnore(reason="trivial")
    private DelayActionConfiguration()
    {}
}
