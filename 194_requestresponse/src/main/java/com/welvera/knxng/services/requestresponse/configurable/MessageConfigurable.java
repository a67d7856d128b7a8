/*
 * Registers an immediate Felix SCR component, published as a service, with configurable type
 * Messages and flagged as installation configuration. It adds nothing of its own: all behavior
 * comes from BaseConfigurable, built with the name Messages.
 */
package com.welvera.knxng.services.requestresponse.configurable;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service
@Properties(value = { 
		@Property(name = "configurable_type", value = "Messages"),
		@Property(name = "IS_INSTALLATION_CONFIGURATION", value = "1") 
})
public class MessageConfigurable extends BaseConfigurable {

	public MessageConfigurable() {
		super("Messages");
	}
}
