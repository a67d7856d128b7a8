/*
 * Registers an OSGi service that activates at once and provides a configurable with the properties
 * configurable_type RfCoupler and IS_INSTALLATION_CONFIGURATION 1; all behaviour comes from
 * BaseConfigurable.
 */
package com.welvera.txa100.easy.coupler;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component (immediate = true)
@Service
@Properties(value={
		@Property(name="configurable_type", value="RfCoupler"),
		@Property(name="IS_INSTALLATION_CONFIGURATION", value="1"),
})
public class CouplerConfigurable extends BaseConfigurable {

	public CouplerConfigurable()
	{
		// Passes the same type name that the configurable_type property declares.
		super("RfCoupler");
	}	
}
