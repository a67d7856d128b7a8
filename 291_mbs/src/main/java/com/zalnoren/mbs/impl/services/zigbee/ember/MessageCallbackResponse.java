/*
 * Parses the incoming-message callback, the EZSP frame with identifier 69. Its fields are a
 * message type, an 11-byte APS frame read by EmberUtils.readApsFrame, LQI and RSSI, the sender's
 * short address, binding and address indexes, and a length-prefixed message body. All parsing
 * happens in the constructor; the getters and toString only return the stored values.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

public class MessageCallbackResponse extends EZSPMessage {
	private final byte type;
	private final ApsFrame apsFrame;
	private final byte lastHopLqi; 
	private final byte lastHopRssi;
	private final short sender;
	private final byte bindingIndex; 
	private final byte addressIndex;
	private final byte[] messageContents;
	
	public MessageCallbackResponse(byte[] data, byte protocolVersion){
		super(data, protocolVersion);
		
		if(frameIdentifier!=69){
			throw new IllegalArgumentException("Illegal frame id "+ByteUtils.toHexString(frameIdentifier)+". Must be "+ByteUtils.toHexString(69));
		}
		
		// 19 bytes is the header with an empty body: type 1, APS frame 11, LQI 1, RSSI 1, sender
		// 2, the two indexes 2 and the length byte 1.
		if(payload==null || payload.length < 19 ){
			throw new IllegalArgumentException("Insufficient length, minimum is 19 bytes");
		}
		
		int offset=0;
		type = payload[offset++];
		apsFrame = EmberUtils.readApsFrame(payload, offset);
		// The APS frame takes a fixed 11 bytes at offsets 1 to 11, so the offset moves on by that
		// amount.
		offset+=11;
		lastHopLqi = payload[offset++];
		lastHopRssi = payload[offset++];
		// The sender is read little-endian from offsets 14 and 15.
		sender = (short)EmberUtils.read16BitLitlleEndian(payload, offset);
		offset+=2;
		bindingIndex = payload[offset++];
		addressIndex = payload[offset++];
		
		// The length byte sits at offset 18. For example, with a 25-byte payload lengths up to 6
		// pass and 7 throws.
		int len = (payload[offset++]&0xFF);
		if(len > payload.length - offset){
			throw new IllegalArgumentException("Insufficient length, message contents require " + len + " bytes");
		}
		messageContents = new byte[len];
		System.arraycopy(payload, offset, messageContents, 0, len);
	}

	public byte getType() {
		return type;
	}
	
	public ApsFrame getApsFrame() {
		return apsFrame;
	}

	public byte getLastHopLqi() {
		return lastHopLqi;
	}

	public byte getLastHopRssi() {
		return lastHopRssi;
	}

	public short getSender() {
		return sender;
	}

	public byte getBindingIndex() {
		return bindingIndex;
	}

	public byte getAddressIndex() {
		return addressIndex;
	}

	public byte[] getMessageContents() {
		return messageContents;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder("MessageCallbackResponse");
		sb.append("\n");
		sb.append("\tIncoming Message Type: 0x");
		sb.append(ByteUtils.toHexString(getType() & 0xFF));
		sb.append("\n");
		sb.append("\tAps Frame: ");
		sb.append(getApsFrame().toString());
		sb.append("\n");
		sb.append("\tLast Hop Lqi: 0x");
		sb.append(ByteUtils.toHexString(getLastHopLqi() & 0xFF));
		sb.append("\n");
		sb.append("\tLast Hop Rssi: 0x");
		sb.append(ByteUtils.toHexString(getLastHopRssi() & 0xFF));
		sb.append("\n");
		sb.append("\tSender: 0x");
		sb.append(ByteUtils.toHexString(getSender() & 0xFFFF));
		sb.append("\n");
		sb.append("\tBinding Index: 0x");
		sb.append(ByteUtils.toHexString(getBindingIndex() & 0xFF));
		sb.append("\n");
		sb.append("\tAddress Index: 0x");
		sb.append(ByteUtils.toHexString(getAddressIndex() & 0xFF));
		sb.append("\n");
		sb.append("\tMessage Contents: ");
		sb.append(ByteUtils.bytesToHexString(getMessageContents()));
		return sb.toString();
	}
}
