package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.BindingEntry;

/**
 * A binding table entry read from a Mgmt_Bind_rsp payload: source IEEE address (8 bytes, little
 * endian), source endpoint, cluster id (2), destination address mode, then a group address (2) for
 * mode 1, or an IEEE address (8) and endpoint for mode 3.
 */
public class BindingEntryImpl implements BindingEntry {

	private final byte[] sourceIEEEAddress = new byte[8];
	private final int sourceEndpoint;
	private final int clusterId;
	private final int bindingMode;
	private final byte[] destinationAddress;
	/**
	 * Not final because only non-group modes set it; it stays 0 for mode 1.
	 */
	private int destinationEndpoint;
	private final int nextOffset;

	public BindingEntryImpl(byte[] data, int offset) {
		// Reverses the little-endian bytes so the address reads most significant byte first.
		ByteUtils.invert(data, offset, sourceIEEEAddress, 0, 8);
		sourceEndpoint = data[offset + 8] & 0xFF;
		// For example, bytes 06 00 give cluster 0x0006.
		clusterId = ByteUtils._16BitLittleEndianToInt(data, offset + 9);
		bindingMode = data[offset + 11] & 0xFF;
		int pos = offset + 12;
		// Only mode 1 is read as a group address; every other mode is read as an IEEE address plus
		// endpoint.
		if (bindingMode == 1) {
			destinationAddress = new byte[2];
			ByteUtils.invert(data, pos, destinationAddress, 0, 2);
			pos += 2;
		} else {
			destinationAddress = new byte[8];
			ByteUtils.invert(data, pos, destinationAddress, 0, 8);
			destinationEndpoint = data[pos + 8] & 0xFF;
			pos += 9;
		}
		// A mode 1 entry takes 14 bytes and any other takes 21, so callers step through the
		// payload with this offset.
		nextOffset = pos;
	}

	/** @return the offset of the entry after this one */
	public int getNextBindingEntryOffset() {
		return nextOffset;
	}

	public byte[] getSourceIEEEAddress() {
		return sourceIEEEAddress;
	}

	public int getSourceEndpoint() {
		return sourceEndpoint;
	}

	public int getClusterId() {
		return clusterId;
	}

	public int getBindingMode() {
		return bindingMode;
	}

	public byte[] getDestinationAddress() {
		return destinationAddress;
	}

	public int getDestinationEndpoint() {
		return destinationEndpoint;
	}
}
