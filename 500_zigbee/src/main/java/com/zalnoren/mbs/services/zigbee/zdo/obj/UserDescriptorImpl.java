package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.UserDescriptor;

/**
 * A user descriptor as received: its bytes, shown in hex by toString.
 */
public class UserDescriptorImpl implements UserDescriptor {

	/**
	 * Kept by reference, not copied; later changes to the caller's array show in toString.
	 */
	private final byte[] data;

	public UserDescriptorImpl(byte[] data) {
		this.data = data;
	}

	public String toString() {
		return ByteUtils.bytesToHexString(data);
	}
}
