package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The Mgmt_Lqi_rsp ZDO response: a part of a device's neighbor table.
 */
public interface MgmtLqiResponse {

	/** @return the response status */
	int getStatus();

	/** @return the total number of entries in the device's neighbor table */
	int getNeighborTableEntries();

	/** @return the entries in this response, or null when none */
	NeighborTableEntry[] getNeighborTableList();

	/** @return the number of entries in this response */
	int getNeighborTableListCount();

	/** @return the index of this response's first entry in the table */
	int getStartIndex();
}
