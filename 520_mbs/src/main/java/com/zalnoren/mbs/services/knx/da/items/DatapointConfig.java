package com.zalnoren.mbs.services.knx.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;

/**
 * Device class for reading and changing the group addresses of the data points of a KNX device,
 * addressed through the UID of one of its functional items.
 */
public interface DatapointConfig extends FunctionalItem {

	/** Returns the names of the data points used by the item's device class. */
	public String[] getDatapointNames(String functionItemUID);

	/** Returns the group addresses of a data point. */
	public int[] getGroupAddresses(String functionItemUID, String datapointName);

	/** Returns the group addresses of a data point as "main/middle/sub" strings. */
	public String[] getGroupAddressesString(String functionItemUID, String datapointName);

	/** Sets the group addresses of a data point. */
	public void setGroupAddresses(String functionItemUID, String datapointName, int[] groupAddresses);

	/** Sets the group addresses of a data point given as "main/middle/sub" strings. */
	public void setGroupAddressesString(String functionItemUID, String datapointName, String[] groupAddresses);
}
