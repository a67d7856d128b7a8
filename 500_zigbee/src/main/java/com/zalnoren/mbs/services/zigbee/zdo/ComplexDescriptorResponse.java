package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The Complex_Desc_rsp ZDO response: its status and, on success, the complex descriptor.
 */
public interface ComplexDescriptorResponse extends BaseResponse {

	/**
	 * Holds the descriptor on success only; otherwise null.
	 */
	ComplexDescriptor getComplexDescriptor();
}
