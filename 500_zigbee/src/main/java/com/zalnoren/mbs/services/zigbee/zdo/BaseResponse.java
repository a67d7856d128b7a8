package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * A ZDO response: its status ({@link ZDOStatusEnumeration}).
 */
public interface BaseResponse {

	/**
	 * A code from ZDOStatusEnumeration, as carried in the response.
	 */
	int getStatus();

	/** @return the network address the response came from, most significant byte first */
	byte[] getNetworkAddress();
}
