/*
 * Holds the configuration keys of an action on a home item group, with the variable keys inherited
 * from UsingVariableActionConfiguration. It reuses the same three strings as the device action,
 * "uid", "action" and "arguments", but as separate constants.
 */
package com.welvera.domovea.automation.sequence.action;

import com.welvera.domovea.automation.commons.action.UsingVariableActionConfiguration;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class HomeItemGroupActionConfiguration extends UsingVariableActionConfiguration
{
    public static final String CONFIGURATION_PROPERTY_HOMEITEM_GROUP_UID                    = "uid";
    public static final String CONFIGURATION_PROPERTY_HOMEITEM_GROUP_OPERATION              = "action";
    public static final String CONFIGURATION_PROPERTY_HOMEITEM_GROUP_ARGUMENTS              = "arguments";
    
    @CoverageIgnore(reason="trivial")
    private HomeItemGroupActionConfiguration()
    {}
}
