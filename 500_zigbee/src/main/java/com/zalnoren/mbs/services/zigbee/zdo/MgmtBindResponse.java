package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The Mgmt_Bind_rsp ZDO response: a part of a device's binding table.
 */
public interface MgmtBindResponse {

	/**
	 * A ZDO status code, which ZDOStatusEnumeration names; 0 means success.
	 */
	int getStatus();

	/** @return the total number of entries in the device's binding table */
	int getAllBindingTableEntriesCount();

	/** @return the index of this response's first entry in the table */
	int getStartIndex();

	/** @return the entries in this response, or null when the status is not success */
	BindingEntry[] getBindingTableEntries();
}
