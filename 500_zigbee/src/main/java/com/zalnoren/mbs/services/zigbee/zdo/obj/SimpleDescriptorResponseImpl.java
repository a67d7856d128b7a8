package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptorResponse;

/**
 * A Simple_Desc_rsp: status, network address and the simple descriptor set when the status is success.
 */
public class SimpleDescriptorResponseImpl extends BaseResponseImpl implements SimpleDescriptorResponse {

	/**
	 * Stays null until setSimpleDescriptor is called; the constructor never sets it, so
	 * getSimpleDescriptor may return null.
	 */
	private SimpleDescriptor descriptor;

	public SimpleDescriptorResponseImpl(int status, byte[] networkAddress) {
		super(status, networkAddress);
	}

	public SimpleDescriptor getSimpleDescriptor() {
		return descriptor;
	}

	public void setSimpleDescriptor(SimpleDescriptor descriptor) {
		this.descriptor = descriptor;
	}
}
