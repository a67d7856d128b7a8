package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.zdo.PowerDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.PowerDescriptorResponse;

/**
 * A Power_Desc_rsp: status, network address and the power descriptor set when the status is success.
 */
public class PowerDescriptorResponseImpl extends BaseResponseImpl implements PowerDescriptorResponse {

	/**
	 * Null until setPowerDescriptor is called; the class comment ties this to a success status.
	 */
	private PowerDescriptor descriptor;

	public PowerDescriptorResponseImpl(int status, byte[] networkAddress) {
		super(status, networkAddress);
	}

	public PowerDescriptor getPowerDescriptor() {
		return descriptor;
	}

	/**
	 * The descriptor is kept as given.
	 */
	public void setPowerDescriptor(PowerDescriptor descriptor) {
		this.descriptor = descriptor;
	}
}
