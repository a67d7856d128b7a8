/*
 * Gateway entry point: lists appliances, runs a named operation with a string parameter, and
 * returns detailed info for a locale, optionally against a time stamp.
 */
package com.branemex.xgw2000.gateway.remote.appdetails;

public interface XGWAppliancesAdmin {
	public abstract BranemexAppliance[] getAppliances();

	public abstract boolean executeOperation(String applianceId,
			String operationName, String param);

	public abstract BranemexApplianceDetails getApplianceDetailedInfo(
			String applianceId, String localeName);

	public abstract BranemexApplianceDetails getApplianceTimestampDetailedInfo(
			String applianceId, String localeName, long timeStamp);
}
