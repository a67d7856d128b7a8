package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The Simple_Desc_rsp ZDO response: its status and, on success, the simple descriptor.
 */
public interface SimpleDescriptorResponse extends BaseResponse {

	/**
	 * Holds the descriptor on success only; otherwise null.
	 */
	SimpleDescriptor getSimpleDescriptor();
}
