package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.zdo.UserDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.UserDescriptorResponse;

/**
 * A User_Desc_rsp: status, network address and the user descriptor set when the status is success.
 */
public class UserDescriptorResponseImpl extends BaseResponseImpl implements UserDescriptorResponse {

	/**
	 * Stays null until setUserDescriptor is called; the constructor never sets it, so
	 * getUserDescriptor may return null.
	 */
	private UserDescriptor descriptor;

	public UserDescriptorResponseImpl(int status, byte[] networkAddress) {
		super(status, networkAddress);
	}

	public UserDescriptor getUserDescriptor() {
		return descriptor;
	}

	public void setUserDescriptor(UserDescriptor descriptor) {
		this.descriptor = descriptor;
	}
}
