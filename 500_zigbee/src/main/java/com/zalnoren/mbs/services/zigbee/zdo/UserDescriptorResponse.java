package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The User_Desc_rsp ZDO response: its status and, on success, the user descriptor.
 */
public interface UserDescriptorResponse extends BaseResponse {

	/**
	 * Holds the descriptor on success only; otherwise null.
	 */
	UserDescriptor getUserDescriptor();
}
