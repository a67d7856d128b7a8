package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.NeighborTableEntry;

/**
 * A neighbor table entry read from its 22 bytes in a Mgmt_Lqi_rsp payload: extended PAN id (8),
 * IEEE address (8), network address (2), all little endian; device type, receiver-on-when-idle and
 * relationship bits; permit joining bits; depth; LQI.
 */
public class NeighborTableEntryImpl implements NeighborTableEntry {

	private final byte[] payload;
	private final int offset;

	/**
	 * Keeps a reference to the payload and reads fields on each call, so later changes to the
	 * payload show in later reads.
	 */
	public NeighborTableEntryImpl(byte[] payload, int offset) {
		this.payload = payload;
		this.offset = offset;
	}

	private byte[] read(int from, int length) {
		byte[] result = new byte[length];
		// Reverses the little-endian bytes into most significant byte first; each call returns a
		// new array.
		ByteUtils.invert(payload, offset + from, result, 0, length);
		return result;
	}

	public byte[] getExtendedPanId() {
		return read(0, 8);
	}

	public byte[] getIEEEAddress() {
		return read(8, 8);
	}

	public byte[] getNetworkAddress() {
		return read(16, 2);
	}

	public int getDeviceType() {
		// Byte 18 packs device type (bits 0-1), receiver on when idle (bits 2-3) and relationship
		// (bits 4-6).
		return payload[offset + 18] & 0x03;
	}

	public int getRxOnWhenIdle() {
		// For example, 0x25 gives type 1, receiver 1 and relationship 2.
		return (payload[offset + 18] >> 2) & 0x03;
	}

	public int getRelationship() {
		// A set bit 7 sign-extends on the shift, but & 0x07 keeps only the three relationship
		// bits.
		return (payload[offset + 18] >> 4) & 0x07;
	}

	public int getPermitJoining() {
		return payload[offset + 19] & 0x03;
	}

	public int getDepth() {
		return payload[offset + 20] & 0xFF;
	}

	public int getLQI() {
		return payload[offset + 21] & 0xFF;
	}
}
