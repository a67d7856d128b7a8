package com.welvera.domovea.automation.commons.action;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * {@link UsingVariableActionConfiguration} contains all constants that can be
 * used in descriptor parameter common to some actions.
 * 
 * 
 */
public class UsingVariableActionConfiguration {

	/**
	 * The {@link String} to use in the configuration map to tell whether a
	 * variable is attached to the operation performed
	 */
	public static final String CONFIGURATION_PROPERTY_USE_VARIABLE = "useVariable";

	/**
	 * The {@link String} to use in the configuration map to attach a variable
	 * in source to attach to operation performed
	 */
	public static final String CONFIGURATION_PROPERTY_UID_VARIABLE = "uidVariable";

	/**
	 * Protected constructor to avoid direct instantiation of this class. Class
	 * only provides a collection of constants.
	 * 
	 */
	@CoverageIgnore(reason = "trivial")
	protected UsingVariableActionConfiguration() {
	}

}
