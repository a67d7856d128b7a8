/*
 * OSGi component, created at activation and offered as a service, that registers a
 * BaseConfigurable named "Channels" and sets its installation-configuration and last-update-scan
 * properties to "1".
 */
package com.welvera.easy.dao.channel;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service
@Properties({
		@Property(name = "configurable_type", value = "Channels"),
		@Property(name = "IS_INSTALLATION_CONFIGURATION", value = "1"),
		@Property(name = "SCAN_FOR_LAST_UPDATE_DATE", value = "1") })
public class ChannelConfigurable extends BaseConfigurable {
	public ChannelConfigurable() {
		super("Channels");
	}

}
