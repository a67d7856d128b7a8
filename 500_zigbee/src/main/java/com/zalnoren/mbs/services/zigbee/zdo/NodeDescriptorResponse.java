package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The Node_Desc_rsp ZDO response: its status and, on success, the node descriptor.
 */
public interface NodeDescriptorResponse extends BaseResponse {

	/**
	 * Holds the descriptor on success only; otherwise null.
	 */
	NodeDescriptor getNodeDescriptor();
}
