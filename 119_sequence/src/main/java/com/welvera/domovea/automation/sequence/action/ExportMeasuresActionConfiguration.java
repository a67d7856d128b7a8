/*
 * Holds the key that names which measures an export action covers, plus the keys inherited from
 * UsingVariableActionConfiguration. The class cannot be instantiated.
 */
package com.welvera.domovea.automation.sequence.action;

import com.welvera.domovea.automation.commons.action.UsingVariableActionConfiguration;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

@SuppressWarnings("javadoc")
public class ExportMeasuresActionConfiguration extends UsingVariableActionConfiguration
{
    public static final String CONFIGURATION_PROPERTY_UIDS_MEASURES_TO_EXPORT = "uidsMeasures";

    @CoverageIgnore(reason="trivial")
    private ExportMeasuresActionConfiguration()
    {}
}
