/*
 * Wraps an EZSP response whose payload starts with a status byte and may carry a sequence byte
 * after it. indexOrDestination is not read from the payload; it stays 0 until code in the same
 * package sets it.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

public class StatusResponse extends EZSPMessage {
	
	private final byte status;
	/**
	 * Null when the payload holds only the status byte.
	 */
	private Byte sequence;
	private short indexOrDestination;
	
	public StatusResponse(byte[] data, byte protocolVersion){
		super(data, protocolVersion);
		
		if(payload==null || payload.length < 1){
			throw new IllegalArgumentException("Missing status field");
		}
		
		status = payload[0];
		if(payload.length > 1){
			sequence = new Byte(payload[1]);
		}
	}
	
	public short getIndexOrDestination() {
		return indexOrDestination;
	}
	
	void setIndexOrDestination(short indexOrDestination){
		this.indexOrDestination = indexOrDestination;
	}

	public byte getStatus() {
		return status;
	}

	public Byte getSequence() {
		return sequence;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder("StatusResponse");
		sb.append("\n");
		sb.append("\tStatus: 0x");
		sb.append(ByteUtils.toHexString(getStatus() & 0xFF));
		sb.append("\n");
		if(getSequence() != null){
		sb.append("\tSequence: 0x");
			sb.append(ByteUtils.toHexString(getSequence().byteValue() & 0xFF));
			sb.append("\n");
		}
		return sb.toString();
	}
}
