/*
 * Holds the configuration keys of a device action: the target uid, the operation stored under the
 * "action" key, and its arguments. Because the class extends UsingVariableActionConfiguration, the
 * keys defined there are also reachable through this class name.
 */
package com.welvera.domovea.automation.sequence.action;

import com.welvera.domovea.automation.commons.action.UsingVariableActionConfiguration;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class DeviceActionConfiguration extends UsingVariableActionConfiguration
{
    public static final String CONFIGURATION_PROPERTY_DEVICE_UID                           = "uid";
    public static final String CONFIGURATION_PROPERTY_DEVICE_OPERATION                     = "action";
    public static final String CONFIGURATION_PROPERTY_DEVICE_ARGUMENTS                     = "arguments";
    
    @CoverageIgnore(reason="trivial")
    private DeviceActionConfiguration()
    {}
}
