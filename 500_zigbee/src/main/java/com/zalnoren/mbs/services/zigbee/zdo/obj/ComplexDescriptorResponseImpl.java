package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.zdo.ComplexDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.ComplexDescriptorResponse;

/**
 * A Complex_Desc_rsp: status, network address and the complex descriptor set when the status is success.
 */
public class ComplexDescriptorResponseImpl extends BaseResponseImpl implements ComplexDescriptorResponse {

	/**
	 * Null until setComplexDescriptor is called; the class comment ties this to a success status.
	 */
	private ComplexDescriptor descriptor;

	public ComplexDescriptorResponseImpl(int status, byte[] networkAddress) {
		super(status, networkAddress);
	}

	public ComplexDescriptor getComplexDescriptor() {
		return descriptor;
	}

	/**
	 * The descriptor is kept as given.
	 */
	public void setComplexDescriptor(ComplexDescriptor descriptor) {
		this.descriptor = descriptor;
	}
}
