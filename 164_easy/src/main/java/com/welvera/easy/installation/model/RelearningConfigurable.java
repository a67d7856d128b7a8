/*
 * Registers an immediately activated declarative-services configurable of type Relearning, marked
 * as installation configuration and scanned for its last update date.
 */
package com.welvera.easy.installation.model;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * Configurable for relearning process.
 */
@Component(immediate = true)
@Service
@Properties({
	@Property(name = "configurable_type", value = RelearningConfigurable.RELEARNING_CONFIGURABLE),
	@Property(name = "IS_INSTALLATION_CONFIGURATION", value = "1"),
	@Property(name = "SCAN_FOR_LAST_UPDATE_DATE", value = "1")
})
public class RelearningConfigurable extends BaseConfigurable {

	/**
	 * String for relearning configurable.
	 */
	public static final String RELEARNING_CONFIGURABLE = "Relearning";
	/**
	 * Constructor with string that corresponds to configurable property.
	 */
	public RelearningConfigurable() {
		// Passes the same constant the service property publishes, so the base class and the
		// registration name one type.
		super(RELEARNING_CONFIGURABLE);
	}
}
