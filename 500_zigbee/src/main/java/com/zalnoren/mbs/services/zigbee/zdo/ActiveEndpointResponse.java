package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The Active_EP_rsp ZDO response: the active endpoints of a device.
 */
public interface ActiveEndpointResponse extends BaseResponse {

	/**
	 * Each entry is one endpoint number of the device.
	 */
	int[] getActiveEndpoints();
}
