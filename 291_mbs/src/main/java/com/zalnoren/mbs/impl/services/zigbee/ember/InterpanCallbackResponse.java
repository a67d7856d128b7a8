/*
 * Parses an inter-PAN message callback, the EZSP frame with identifier 70, whose payload holds
 * four status bytes, a length byte and the raw over-the-air message. The constructor reads that
 * raw message in order: a MAC header, a fixed NWK frame control, an APS header with a delivery
 * mode and an optional 2-byte address, then cluster and profile ids. Whatever is left is wrapped
 * as a ZCL frame. ensureAvailable guards each read, so a short buffer fails with
 * IllegalArgumentException. toZigBeeMessage passes the parsed fields to ZigBeeMessageInterpanImpl,
 * using the mode numbers InterpanCommand reads when it builds outgoing payloads.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageInterpanImpl;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrameImpl;

public class InterpanCallbackResponse extends EZSPMessage {
	/**
	 * Source PAN id from the MAC header, read after the destination fields have been skipped.
	 */
	private final byte[] panAddress;
	/**
	 * Set only for multicast, where the APS header carries a 2-byte address; null for unicast and
	 * broadcast.
	 */
	private final byte[] nwkAddress;
	/**
	 * Sender's 8-byte IEEE address, taken from the MAC source field.
	 */
	private final byte[] ieeeAddress;
	private final Frame frame;
	/**
	 * 1 for unicast, 2 for multicast and 4 for broadcast, the same values InterpanCommand branches
	 * on.
	 */
	private final int transmissionMode;
	/**
	 * 2 for unicast, so the IEEE address applies; 1 for broadcast and multicast.
	 */
	private final int addressMode;
	private final int profileId;
	private final int clusterId;
	
	private final byte filterIndexMatch;
	private final byte legacyPassthroughType;
	private final byte lastHopLqi;
	private final byte lastHopRssi;
	private final byte[] messageContents;

	public InterpanCallbackResponse(byte[] data, byte protocolVersion){
		super(data, protocolVersion);
		
		if(frameIdentifier!=70){
			throw new IllegalArgumentException("Illegal frame id "+ByteUtils.toHexString(frameIdentifier)+". Must be "+ByteUtils.toHexString(70));
		}
		
		int offset = 0;
		// Five fixed bytes: filter index, passthrough type, LQI, RSSI and the message length.
		ensureAvailable(payload, offset, 5);
		filterIndexMatch = payload[offset++];
		legacyPassthroughType = payload[offset++];
		lastHopLqi = payload[offset++];
		lastHopRssi = payload[offset++];
		// Masked so that lengths above 127 stay positive; payload bytes beyond messageLength are
		// ignored.
		int messageLength=(payload[offset++])&0xFF;
		ensureAvailable(payload, offset, messageLength);
		messageContents = new byte[messageLength];
		System.arraycopy(payload, offset, messageContents, 0, messageLength);
		
		offset = 0;
		ensureAvailable(messageContents, offset, 2);
		// Only the exact values 0xCC01 (long destination) and 0xC801 (short destination) are
		// accepted, as derived from the InterpanCommand constants.
		int macFrameControl = ByteUtils._16BitLittleEndianToInt(messageContents, offset);
		offset+=2;
		if(macFrameControl == InterpanCommand.LONG_DEST_FRAME_CONTROL){
			// Skips the sequence number (1), destination PAN (2) and destination IEEE address (8),
			// ending at offset 13.
			offset+=11;
		} else if(macFrameControl == InterpanCommand.SHORT_DEST_FRAME_CONTROL){
			// Skips the sequence number (1), destination PAN (2) and short destination (2), ending
			// at offset 7.
			offset+=5;
		} else {
			throw new IllegalArgumentException("Illegal MAC frame control "+ByteUtils.toHexString(macFrameControl));
		}
		
		// Checks in one step for source PAN 2, IEEE address 8, NWK frame control 2 and APS frame
		// control 1, 13 bytes in all.
		ensureAvailable(messageContents, offset, 2 + 8 + 2 + 1);
		panAddress = new byte[2];
		ByteUtils.invert(messageContents, offset, panAddress, 0, 2);
		offset+=2;
		
		ieeeAddress = new byte[8];
		ByteUtils.invert(messageContents, offset, ieeeAddress, 0, 8);
		offset+=8;
		
		int nwkFrameControl = ByteUtils._16BitLittleEndianToInt(messageContents, offset);
		offset+=2;
		if(nwkFrameControl!=InterpanCommand.NWK_FRAME_CONTROL){
			throw new IllegalArgumentException("Illegal NWK frame control "+ByteUtils.toHexString(nwkFrameControl));
		}
		
		int apsFrameControl = messageContents[offset++];
		// Mask 12 keeps bits 2 and 3, giving 0 for unicast, 8 for broadcast and 12 for multicast;
		// it also clears the sign extension from the byte read.
		int messageType = apsFrameControl & InterpanCommand.INTERPAN_APS_FRAME_DELIVERY_MODE_MASK;
		switch(messageType){
		case InterpanCommand.EMBER_AF_INTER_PAN_UNICAST:{
			transmissionMode=1;
			addressMode=2;
			nwkAddress = null;
		}break;
		case InterpanCommand.EMBER_AF_INTER_PAN_BROADCAST:{
			transmissionMode=4;
			addressMode=1;
			nwkAddress = null;
		}break;
		case InterpanCommand.EMBER_AF_INTER_PAN_MULTICAST:{
			transmissionMode=2;
			addressMode=1;
			ensureAvailable(messageContents, offset, 2);
			nwkAddress = new byte[2];
			ByteUtils.invert(messageContents, offset, nwkAddress, 0, 2);
			offset+=2;
		}break;
		default: throw new IllegalArgumentException("Illegal delivery mode "+ByteUtils.toHexString(messageType));
		}
		
		ensureAvailable(messageContents, offset, 4);
		clusterId = ByteUtils._16BitLittleEndianToInt(messageContents, offset);
		offset+=2;
		
		profileId = ByteUtils._16BitLittleEndianToInt(messageContents, offset);
		offset+=2;
		
		// Everything after the headers becomes the ZCL frame. For example, a 35-byte unicast
		// message with a long destination ends its headers at offset 30, which leaves 5 bytes.
		byte[] frameData = new byte[messageLength-offset];
		System.arraycopy(messageContents, offset, frameData, 0, frameData.length);
		frame = new ZCLFrameImpl(frameData);
	}
	
	/**
	 * Throws unless length bytes exist from offset onward; for a 10-byte buffer, offset 8 and
	 * length 3, the test 3 > 10 - 8 fails.
	 */
	private static void ensureAvailable(byte[] buffer, int offset, int length){
		if(buffer == null || offset < 0 || length < 0 || length > buffer.length - offset){
			throw new IllegalArgumentException("Insufficient length, " + length + " bytes required at offset " + offset);
		}
	}
	
	public byte getFilterIndexMatch(){
		return filterIndexMatch;
	}
	
	public byte getLegacyPassthroughType(){
		return legacyPassthroughType;
	}
	
	public byte getLastHopLqi(){
		return lastHopLqi;
	}
	
	public byte getLastHopRssi(){
		return lastHopRssi;
	}
	
	public byte[] getMessageContents(){
		return messageContents;
	}
	
	/**
	 * Builds a new generic message from the parsed fields; nwkAddress is null except for
	 * multicast.
	 */
	public ZigBeeMessage toZigBeeMessage(){
		return new ZigBeeMessageInterpanImpl(addressMode, ieeeAddress, nwkAddress, panAddress, profileId, clusterId, frame, transmissionMode);
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder("InterpanCallbackResponse");
		sb.append("\n");
		sb.append("\tFilter Index Match: 0x");
		sb.append(ByteUtils.toHexString(filterIndexMatch & 0xFF));
		sb.append("\n");
		sb.append("\tLegacy Passthrough Type: ");
		sb.append(ByteUtils.toHexString(legacyPassthroughType & 0xFF));
		sb.append("\n");
		sb.append("\tLast Hop Lqi: 0x");
		sb.append(ByteUtils.toHexString(getLastHopLqi() & 0xFF));
		sb.append("\n");
		sb.append("\tLast Hop Rssi: 0x");
		sb.append(ByteUtils.toHexString(getLastHopRssi() & 0xFF));
		sb.append("\n");
		sb.append("\tMessage Contents: ");
		sb.append(ByteUtils.bytesToHexString(getMessageContents()));
		sb.append("\tAddress Mode: 0x");
		sb.append(ByteUtils.toHexString(addressMode & 0xFF));
		sb.append("\n");
		sb.append("\tTransmission Mode: ");
		sb.append(ByteUtils.toHexString(transmissionMode & 0xFF));
		sb.append("\n");
		sb.append("\tPAN Address: ");
		sb.append(ByteUtils.bytesToHexString(panAddress));
		sb.append("\tSource IEEE Address: ");
		sb.append(ByteUtils.bytesToHexString(ieeeAddress));
		sb.append("\tCluster Id: 0x");
		sb.append(ByteUtils.toHexString(clusterId & 0xFFFF));
		sb.append("\n");
		sb.append("\tProfile Id: ");
		sb.append(ByteUtils.toHexString(profileId & 0xFFFF));
		sb.append("\n");
		return sb.toString();
	}
}
