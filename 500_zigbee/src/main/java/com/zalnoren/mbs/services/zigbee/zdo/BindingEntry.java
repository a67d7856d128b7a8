package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * One entry of a device's binding table. Addresses are given most significant byte first.
 */
public interface BindingEntry {

	/**
	 * The source device's IEEE address, 8 bytes, most significant byte first.
	 */
	byte[] getSourceIEEEAddress();

	int getSourceEndpoint();

	/**
	 * The cluster whose traffic this binding directs.
	 */
	int getClusterId();

	/** @return the destination address mode: 1 group address, 3 IEEE address and endpoint */
	int getBindingMode();

	/** @return the group address (2 bytes) or IEEE address (8 bytes) of the destination */
	byte[] getDestinationAddress();

	/** @return the destination endpoint; only for binding mode 3 */
	int getDestinationEndpoint();
}
