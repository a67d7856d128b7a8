package com.branemex.xgw2000.homebus;

/**
 * Service that reaches the appliances on the home bus.
 */
public interface HomebusProvider {

	/** @return the appliance of <code>type</code> with id <code>applianceId</code>, or null */
	AbstractHomebusAppliance getAppliance(String type, String applianceId);
}
