package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * One entry of a device's neighbor table, as a Mgmt_Lqi_rsp lists it. Addresses are given most
 * significant byte first.
 */
public interface NeighborTableEntry {

	/**
	 * The 8-byte extended PAN id of the neighbor's network.
	 */
	byte[] getExtendedPanId();

	byte[] getIEEEAddress();

	byte[] getNetworkAddress();

	/** @return 0 coordinator, 1 router, 2 end device, 3 unknown */
	int getDeviceType();

	/** @return 0 off, 1 on, 2 unknown */
	int getRxOnWhenIdle();

	/** @return 0 parent, 1 child, 2 sibling, 3 none, 4 previous child */
	int getRelationship();

	/** @return 0 not accepting, 1 accepting, 2 unknown */
	int getPermitJoining();

	/**
	 * The neighbor's depth in the network tree; 0 for the coordinator.
	 */
	int getDepth();

	/**
	 * Link quality to the neighbor, 0 to 255.
	 */
	int getLQI();
}
