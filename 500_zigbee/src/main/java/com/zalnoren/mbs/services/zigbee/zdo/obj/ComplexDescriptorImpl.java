package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ComplexDescriptor;

/**
 * A complex descriptor as received: its bytes, shown in hex by toString.
 */
public class ComplexDescriptorImpl implements ComplexDescriptor {

	private final byte[] data;

	public ComplexDescriptorImpl(byte[] data) {
		// The bytes are kept as given, not copied.
		this.data = data;
	}

	public String toString() {
		// The bytes are not parsed, so they are shown as raw hex.
		return ByteUtils.bytesToHexString(data);
	}
}
