/*
 * Builds the EZSP reply command that answers a received message. The constructor lays out the
 * sender, the APS frame fields and a length-prefixed body in the payload field, which the super
 * call leaves null. ApsFrame holds the ids, endpoints, options, group id and APS sequence, and
 * these are written back from its getters.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

public class ReplyCommand extends EZSPMessage {
	private final short sender;
	private final ApsFrame apsFrame;
	private final byte[] messageContents;
	
	public ReplyCommand(byte sequence, short sender, byte srcEp, byte destEp, short clusterId, short profileId, short options, short groupId, byte apsSequence, byte[] messageContents, byte protocolVersion){
		super(sequence, 0, 57, null, protocolVersion);

		this.sender = sender;
		apsFrame = new ApsFrame(profileId, clusterId, srcEp, destEp, options, groupId, apsSequence);
		this.messageContents = messageContents;
		// payload length for prior frame & sender
		if(messageContents==null){
			payload = new byte[14];
			payload[13] = 0;
		} else {
			payload = new byte[14+messageContents.length];
			payload[13] = (byte) messageContents.length;
			System.arraycopy(messageContents, 0, payload, 14, messageContents.length);
		}
		// Layout: sender at 0, profile at 2, cluster at 4, endpoints at 6 and 7, options at 8,
		// group id at 10, APS sequence at 12 and length at 13.
		EmberUtils.write16BitLitlleEndian(sender, payload, 0);
		EmberUtils.write16BitLitlleEndian(apsFrame.getProfileId(), payload, 2);
		EmberUtils.write16BitLitlleEndian(apsFrame.getClusterId(), payload, 4);
		payload[6] = apsFrame.getSourceEndpoint();
		payload[7] = apsFrame.getDestinationEndpoint();
		EmberUtils.write16BitLitlleEndian(apsFrame.getOptions(), payload, 8 );
		EmberUtils.write16BitLitlleEndian(apsFrame.getGroupId(), payload, 10 );
		payload[12] = apsFrame.getSequence();
	}

	public short getSender() {
		return sender;
	}

	public ApsFrame getApsFrame() {
		return apsFrame;
	}
	
	public byte[] getMessageContents(){
		return messageContents;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder("ReplyCommand");
		sb.append("\n");
		sb.append("\tSender: 0x");
		sb.append(ByteUtils.toHexString(getSender() & 0xFFFF));
		sb.append("\n");
		sb.append("\tAps Frame: ");
		sb.append((getApsFrame()!=null ? getApsFrame().toString() : "null"));
		sb.append("\n");
		sb.append("\tMessage Contents: ");
		sb.append(ByteUtils.bytesToHexString(getMessageContents()));
		return sb.toString();
	}
}
