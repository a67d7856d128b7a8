/*
 * Builds the EZSP multicast send command. The constructor packs an APS frame, a hop count, a
 * non-member radius, a message tag and length-prefixed data into the payload field, which the
 * super call leaves null. One sequence byte serves as the EZSP sequence, the APS sequence and the
 * message tag.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

public class MulticastCommand extends EZSPMessage {
	private final ApsFrame apsFrame;
	private final byte hops;
	private final byte nonMemberRadius;
	private final byte messageTag;
	private final byte[] messageContents;
	
	public MulticastCommand(byte sequence, short destination, byte srcEp, byte destEp, short clusterId, short profileId, short options, byte hops, byte radius, byte[] dataPayload, byte protocolVersion){
		super(sequence, 0, 56, null, protocolVersion);
		
		// destination fills the group id slot of ApsFrame and is written back from getGroupId at
		// offset 8.
		apsFrame = new ApsFrame(profileId, clusterId, srcEp, destEp, options, destination, sequence);
		this.hops = hops;
		this.nonMemberRadius = radius;
		this.messageTag = sequence;
		// 15 fixed bytes: APS frame at 0 to 10, hops at 11, radius at 12, tag at 13 and length at
		// 14; the data starts at 15.
		payload = new byte[15+dataPayload.length];
		
		EmberUtils.write16BitLitlleEndian(apsFrame.getProfileId(), payload, 0);
		EmberUtils.write16BitLitlleEndian(apsFrame.getClusterId(), payload, 2);
		payload[4] = apsFrame.getSourceEndpoint();
		payload[5] = apsFrame.getDestinationEndpoint();
		EmberUtils.write16BitLitlleEndian(apsFrame.getOptions(), payload, 6);
		EmberUtils.write16BitLitlleEndian(apsFrame.getGroupId(), payload, 8);
		payload[10] = sequence; // aps sequence
		payload[11] = hops;
		payload[12] = radius;
		payload[13] = messageTag;
		// A single length byte; dataPayload must not be null, because its length is already read
		// when the array is sized.
		payload[14] = (byte)dataPayload.length;
		System.arraycopy(dataPayload, 0, payload, 15, dataPayload.length);
		
		this.messageContents = dataPayload;
	}

	public ApsFrame getApsFrame() {
		return apsFrame;
	}

	public byte getHops() {
		return hops;
	}

	public byte getNonMemberRadius() {
		return nonMemberRadius;
	}

	public byte getMessageTag() {
		return messageTag;
	}

	public byte[] getMessageContents() {
		return messageContents;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder("MulticastCommand");
		sb.append("\n");
		sb.append("\tAps Frame: ");
		sb.append((getApsFrame()!=null ? getApsFrame().toString() : "null"));
		sb.append("\n");
		sb.append("\tHops: ");
		sb.append(ByteUtils.toHexString(getHops() & 0xFF));
		sb.append("\n");
		sb.append("\tNonMemberRadius: ");
		sb.append(ByteUtils.toHexString(getNonMemberRadius() & 0xFF));
		sb.append("\n");
		sb.append("\tMessage Tag: 0x");
		sb.append(ByteUtils.toHexString(getMessageTag() & 0xFF));
		sb.append("\n");
		sb.append("\tMessage Contents: ");
		sb.append(ByteUtils.bytesToHexString(getMessageContents()));
		return sb.toString();
	}
}
