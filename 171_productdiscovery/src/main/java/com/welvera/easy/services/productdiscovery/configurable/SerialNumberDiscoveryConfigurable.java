/*
 * Registers an installation configurable of type SNDiscovery as an OSGi service, handing that type
 * to its base class.
 */
package com.welvera.easy.services.productdiscovery.configurable;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * Activated as soon as its references are satisfied, not on first lookup; the properties let
 * consumers filter this service by type and installation flag.
 */
@Component(immediate = true)
@Service
@Properties({  
    @Property(name = "configurable_type", value = SerialNumberDiscoveryConfigurable.TYPE),  
    @Property(name = "IS_INSTALLATION_CONFIGURATION", value = "1")
	})
@SuppressWarnings("nls")
public class SerialNumberDiscoveryConfigurable extends BaseConfigurable
{
	public static final String TYPE = "SNDiscovery";
	
	public SerialNumberDiscoveryConfigurable() {
		super(TYPE);
	}
}
