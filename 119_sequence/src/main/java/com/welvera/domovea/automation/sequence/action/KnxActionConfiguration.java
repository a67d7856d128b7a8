/*
 * Holds the configuration keys of a KNX action: the datapoint type split into major and minor
 * parts, an address and a value. The variable keys come from UsingVariableActionConfiguration.
 */
package com.welvera.domovea.automation.sequence.action;

import com.welvera.domovea.automation.commons.action.UsingVariableActionConfiguration;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class KnxActionConfiguration extends UsingVariableActionConfiguration
{
    public static final String CONFIGURATION_PROPERTY_DATAPOINT_TYPE_MAJOR                  = "majorDatapointType";
    public static final String CONFIGURATION_PROPERTY_DATAPOINT_TYPE_MINOR                  = "minorDatapointType";
    public static final String CONFIGURATION_PROPERTY_ADDRESS                               = "address";
    /**
     * The same "value" string is also the assignment action's value key; the two are separate
     * constants.
     */
    public static final String CONFIGURATION_PROPERTY_VALUE                                 = "value";

    @CoverageIgnore(reason="trivial")
    private KnxActionConfiguration()
    {}
}
