package com.welvera.domovea.automation.commons.action;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * {@link EventActionConfiguration} contains all constants that can be used in
 * descriptor parameter for actions of type
 * {@link ActionType#EVENT}.
 * 
 */
public class EventActionConfiguration {

	/**
	 * The {@link String} to use in the configuration map to attach the event topic to post 
	 */
	public static final String CONFIGURATION_PROPERTY_TOPIC = "topic";
	
	/**
	 * Private constructor to avoid instantiation of this class. Class only
	 * provides a collection of constants.
	 * 
	 */
	@CoverageIgnore(reason = "trivial")
	private EventActionConfiguration() {
    }

}
