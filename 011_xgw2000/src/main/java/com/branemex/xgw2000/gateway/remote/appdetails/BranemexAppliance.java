/*
 * Read-only view of one appliance: identity strings, its class, state and description as entry
 * maps, a numeric status, an additional name and a remote-enabled flag byte.
 */
package com.branemex.xgw2000.gateway.remote.appdetails;

import java.util.Map;

public interface BranemexAppliance extends BranemexApplianceConstants {
	public abstract Map getApplianceClass();

	public abstract String getApplianceID();

	public abstract String getApplianceType();

	public abstract String getApplianceUID();

	public abstract Map[] getApplianceDescription();

	public abstract Map getApplianceState();

	public abstract Number getApplianceStatus();

	public abstract String getAdditionalName();

	public abstract byte getRemoteEnabledFlag();
}
