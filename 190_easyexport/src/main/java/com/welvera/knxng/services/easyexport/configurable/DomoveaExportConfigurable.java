/*
 * Registers a configurable of the Domovea export data type as an immediately activated Felix SCR
 * service, marked through its IS_INSTALLATION_CONFIGURATION property. All its behaviour comes from
 * BaseConfigurable, which is given only the type string.
 */
package com.welvera.knxng.services.easyexport.configurable;

import com.welvera.knxng.services.easyexport.constants.DomoveaExportManagerConstants;
import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service
@Properties(value =
        {
                @Property(name= "configurable_type", value = DomoveaExportManagerConstants.DOMOVEA_EXPORT_CONFIGURABLE_TYPE),
                @Property(name= "IS_INSTALLATION_CONFIGURATION", value = "1")
        })
public class DomoveaExportConfigurable extends BaseConfigurable
{
    //----------------------------------------------------------------------------------------------
    // Constructors / Destructors
    //----------------------------------------------------------------------------------------------
    public DomoveaExportConfigurable()
    {
        // The type passed here is the same constant as the configurable_type service property, so
        // both identify this configurable by one value.
        super(DomoveaExportManagerConstants.DOMOVEA_EXPORT_CONFIGURABLE_TYPE);
    }
}
