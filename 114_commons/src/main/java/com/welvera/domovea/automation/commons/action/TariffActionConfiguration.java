package com.welvera.domovea.automation.commons.action;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * {@link TariffActionConfiguration} contains all constants that can be used in
 * descriptor parameter for actions of type
 * {@link ActionType#TARIFF}.
 * 
 */
public class TariffActionConfiguration {

	/**
	 * The {@link String} to use in the configuration map to access the uid of the subscription associated to the tariff
	 */
	public static final String CONFIGURATION_PROPERTY_SUBSCRIPTION_UID = "uidSubscription";
	
	/**
	 * The {@link String} to use in the configuration map to access the uid of the tariff to use 
	 */
	public static final String CONFIGURATION_PROPERTY_TARIFF_UID = "uidTariff";

	/**
	 * Private constructor to avoid instantiation of this class. Class only
	 * provides a collection of constants.
	 * 
	 */
	@CoverageIgnore(reason = "trivial")
	private TariffActionConfiguration() {
    }

}
