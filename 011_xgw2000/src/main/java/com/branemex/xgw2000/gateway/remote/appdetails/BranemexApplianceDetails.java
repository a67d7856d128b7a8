/*
 * Detailed view of one appliance: its identity, a list of detail entry maps and a list of
 * operation maps, with LastModified as the ID of an optional time-stamp entry.
 */
package com.branemex.xgw2000.gateway.remote.appdetails;

import java.util.Map;

public interface BranemexApplianceDetails extends BranemexApplianceConstants {
	final public static String PROPERTY_LAST_MODIFIED = "LastModified";

	public abstract Map getApplianceClass();

	public abstract String getApplianceID();

	public abstract String getApplianceType();

	public abstract String getApplianceUID();

	public abstract Map[] getApplianceDetails();

	public abstract String getAdditionalName();

	public abstract Map[] getAvailableOperations();
}
