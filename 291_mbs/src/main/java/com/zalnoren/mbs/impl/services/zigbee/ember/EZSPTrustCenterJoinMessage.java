/*
 * Parses a trust-center join callback frame (id 36) from raw EZSP data into the joining node's
 * addresses, status and join decision, and can turn it into a ZigBeeMessage announcing a new node.
 * The constructor checks the frame id and the exact payload length before slicing out the fields.
 * The getters and toZigBeeMessage only read what the constructor parsed.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageNewNodeImpl;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

public class EZSPTrustCenterJoinMessage extends EZSPMessage {

	private final byte[] nwkAddress;
	private final byte[] ieeeAddress;
	private final byte status;
	private final byte joinDecision;
	private final byte[] parentNwkAddress;
	
	public EZSPTrustCenterJoinMessage(byte[] data, byte protocolVer) {
		super(data, protocolVer);
		if(this.frameIdentifier != 36) {
			throw new IllegalArgumentException("Raw data is not of EZSP_FRAME_ID_TRUST_CENTER_JOIN_HANDLER type");
		}
		// A null or wrong-length payload is rejected here, so the fixed offsets below never read
		// out of bounds.
		if(this.payload == null || this.payload.length != 14) {
			throw new IllegalArgumentException("Payload is not 14 bytes in length");
		}
		// The 14 bytes are laid out as: 0-1 node network address, 2-9 IEEE address, 10 status, 11
		// join decision, 12-13 parent network address. Each address is copied through
		// ByteUtils.invert into a new array, and offset advances by the field width after each
		// copy.
		int offset = 0;
		this.nwkAddress = new byte[2];
		ByteUtils.invert(payload, offset, nwkAddress, 0, 2);
		offset += 2;
		this.ieeeAddress = new byte[8];
		ByteUtils.invert(payload, offset, ieeeAddress, 0, 8);
		offset += 8;
		this.status = payload[offset++];
		this.joinDecision = payload[offset++];
		this.parentNwkAddress = new byte[2];
		ByteUtils.invert(payload, offset, parentNwkAddress, 0, 2);
		
	}
	
	public byte[] getNetworkAddress() {
		return this.nwkAddress;
	}
	
	public byte[] getIEEEAddress() {
		return this.ieeeAddress;
	}
	
	public byte getStatus() {
		return this.status;
	}

	public byte getJoinDecision() {
		return this.joinDecision;
	}
	
	public byte[] getParentNetworkAddress() {
		return this.parentNwkAddress;
	}
	
	public ZigBeeMessage toZigBeeMessage() {
		ZigBeeMessage m = null;
		// Only status 1 yields a new-node message, built from the network, IEEE and parent
		// addresses. Any other status returns null, so callers must handle a null result.
		if(this.status == 1) {
			m = new ZigBeeMessageNewNodeImpl(this.getNetworkAddress(), this.getIEEEAddress(), this.getParentNetworkAddress());
		} else if(this.status == 2) {
			
		}
		return m;
	}
        
	public String toString() {
		StringBuilder sb = new StringBuilder("EZSPTrustCenterJoinMessage:");
		sb.append("\n");
		sb.append("\tIEEE Address: ");
		sb.append(ByteUtils.bytesToHexString(getIEEEAddress()));
		sb.append("\n");
		sb.append("\tNWK Address: ");
		sb.append(ByteUtils.bytesToHexString(getNetworkAddress()));
		sb.append("\n");
		sb.append("\tStatus: ");
		// Status and join decision are appended as signed byte values, so values above 127 print
		// as negative numbers.
		sb.append(this.status);
		sb.append("\n");
		sb.append("\tJoin Decision: ");
		sb.append(this.joinDecision);
		sb.append("\n");
		sb.append("\tParent NWK Address: ");
		sb.append(ByteUtils.bytesToHexString(getParentNetworkAddress()));
		sb.append("\n");
		return sb.toString();
	}
}
