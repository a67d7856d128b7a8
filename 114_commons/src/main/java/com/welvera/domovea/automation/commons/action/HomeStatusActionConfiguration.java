package com.welvera.domovea.automation.commons.action;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * {@link HomeStatusActionConfiguration} contains all constants that can be used in
 * descriptor parameter for actions of type
 * {@link ActionType#HOMESTATUS}.
 * 
 */
public class HomeStatusActionConfiguration {
	
	/**
	 * The {@link String} to use in the configuration map to access the uid of the homestatus to activate 
	 */
	public static final String CONFIGURATION_PROPERTY_HOMESTATUS_UID = "uid";

	
	
	/**
	 * Private constructor to avoid instantiation of this class. Class only
	 * provides a collection of constants.
	 * 
	 */
	@CoverageIgnore(reason = "trivial")
	private HomeStatusActionConfiguration() {
    }

}
