package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The Power_Desc_rsp ZDO response: its status and, on success, the power descriptor.
 */
public interface PowerDescriptorResponse extends BaseResponse {

	/**
	 * Holds the descriptor on success only; otherwise null.
	 */
	PowerDescriptor getPowerDescriptor();
}
