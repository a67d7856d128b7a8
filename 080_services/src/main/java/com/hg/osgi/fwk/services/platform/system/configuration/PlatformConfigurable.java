/*
 * Registers an immediately activated declarative service whose configurable type is passed to its
 * base class and also published as a service property.
 */
package com.hg.osgi.fwk.services.platform.system.configuration;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * PlatformConfigurable for Configuration Tree
 */
@Component(immediate = true)
@Service
@Properties({
	// Both this property and the base constructor use the same constant, so the advertised type
	// always matches; SystemConfiguration keeps its own copy of the same string.
	@Property(name = "configurable_type", value = PlatformConfigurable.CONFIGURABLE_TYPE)
})
public class PlatformConfigurable extends BaseConfigurable {

	/**
	 * The configurable type.
	 */
	public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";

	/**
	 * Constructor
	 */
	public PlatformConfigurable() {
		super(CONFIGURABLE_TYPE);
	}
}
