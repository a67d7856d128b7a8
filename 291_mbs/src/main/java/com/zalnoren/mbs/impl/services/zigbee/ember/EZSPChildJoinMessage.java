package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.ZNCFrameImpl;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

public class EZSPChildJoinMessage extends EZSPMessage{

	private final byte childIndex;
	private final boolean isJoining;
	private final byte[] nwkAddress;
	private final byte[] ieeeAddress;
	private final byte childType;
	private Frame frame;
	
	
	public EZSPChildJoinMessage(byte[] data, byte protocolVer) {
		super(data, protocolVer);
		// Only frame id 35 is accepted.
		if(this.frameIdentifier != 35) {
			throw new IllegalArgumentException("Raw data is not of EZSP_FRAME_ID_CHILD_JOIN_HANDLER type");
		}
		// The payload is index 1, joining flag 1, network address 2, IEEE address 8, child type 1:
		// 13 bytes.
		if(this.payload == null || this.payload.length != 13) {
			throw new IllegalArgumentException("Payload is not 13 bytes in length");
		}
		int offset = 0;
		this.childIndex = payload[offset++];
		// Only the value 1 means joining; any other byte is read as leaving.
		this.isJoining = payload[offset++] == 1 ? true : false;
		this.nwkAddress = new byte[2];
		// Addresses arrive little-endian and are reversed into big-endian byte order.
		ByteUtils.invert(payload, offset, nwkAddress, 0, 2);
		offset += 2;
		this.ieeeAddress = new byte[8];
		ByteUtils.invert(payload, offset, ieeeAddress, 0, 8);
		offset += 8;
		this.childType = payload[offset];
		// Only leaving children get a frame; for joining children frame stays null.
		if(!this.isJoining) {
			// frame reporting that the device has left
			this.frame = new ZNCFrameImpl(-1, 4, null);
		}
	}
	
	/**
	 * Gets the index of the child
	 * @return the index of the child
	 */
	public byte getChildIndex() {
		return this.childIndex;
	}
	
	/**
	 * Determines if the child is joining or leaving the network
	 * @return {@code true} if the child is joining the network
	 */
	public boolean getIsJoining() {
		return this.isJoining;
	}
	
	/**
	 * Gets the network address of the child
	 * @return the network address of the child
	 */
	public byte[] getNetworkAddress() {
		return this.nwkAddress;
	}
	
	/**
	 * Gets the IEEE address of the node that is joining or leaving the network
	 * @return the IEEE address of the node
	 */
	public byte[] getIEEEAddress() {
		return this.ieeeAddress;
	}
	
	public byte getChildType() {
		return this.childType;
	}
	
	public ZigBeeMessage toZigBeeMessage() {
		ZigBeeMessage m = null;
		
		// Unknown fields are passed as -1; the frame is null when the child is joining.
		m = new ZigBeeMessageImpl(this.getIEEEAddress(), this.getNetworkAddress(), -1, -1, -1, frame, -1);
		
		return m;
	}
        
	public String toString() {
		StringBuilder sb = new StringBuilder("EZSPChildJoinMessage:");
		sb.append("\n");
		sb.append("\tChild Index: ");
		sb.append(0xff & this.getChildIndex());
		sb.append("\n");
		sb.append("\tIs Joining: ");
		sb.append(getIsJoining() ? "Joining" : "Leaving");
		sb.append("\n");
		sb.append("\tIEEE Address: ");
		sb.append(ByteUtils.bytesToHexString(getIEEEAddress()));
		sb.append("\n");
		sb.append("\tNWK Address: ");
		sb.append(ByteUtils.bytesToHexString(getNetworkAddress()));
		sb.append("\n");
		sb.append("\tChild Type: ");
		sb.append(getChildType());
		sb.append("\n");
		return sb.toString();
	}
	
}
