/*
 * Parses a Node-Left notification from the radio module into a network address and an IEEE
 * address, and wraps them in a ZigBeeMessage. The constructor does all the parsing once. The
 * getters, toZigBeeMessage and toString only read the fields it set, and those fields stay null
 * when the bytes do not start with the Node-Left prefix.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.ZNCFrameImpl;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

import java.util.StringTokenizer;

/**
 * Telegesis Node Left notification
 *
 */
public class TelegesisNodeleftMessage implements Message {
	
	private final byte[] data;
	
	private byte[] nwkAddress;
	
	private byte[] ieeeAddress;
	
	private Frame frame;

	public TelegesisNodeleftMessage(byte[] data){
		this.data = data;
		
		if(isNodeleftMessage(data)){
			// Skips the prefix plus one separator byte, so for a prefix of n bytes the address
			// list starts at index n + 1.
			int offset = TelegesisConstants.NODELEFT.length + 1;
			
			String packet = new String(data, offset, data.length - offset);
			StringTokenizer tokenizer = new StringTokenizer(packet, ",");
			int count = tokenizer.countTokens();
			// Exactly two comma-separated tokens are allowed, NWK address first and IEEE address
			// second; a line with one or three tokens is rejected.
			if(count != 2){
				throw new IllegalArgumentException("Invalid Node-Left message format: " + ByteUtils.bytesToHexString(data));
			}
			/*********** Get the NWK address from  the packet ***********/			
			String addr = tokenizer.nextToken();
			// The NWK token must be 4 characters, the hex form of a 16-bit address, and the IEEE
			// token below must be 16 characters.
			if(addr.length() != 4){
				throw new IllegalArgumentException("Invalid Inter-PAN message format: " + ByteUtils.bytesToHexString(data));
			}
			nwkAddress = TelegesisUtils.packetToByteArray(addr.getBytes());
			
			/*********** Get the IEEE address from the packet ***********/					
			addr = tokenizer.nextToken();
			if(addr.length() != 16){
				throw new IllegalArgumentException("Invalid Inter-PAN message format: " + ByteUtils.bytesToHexString(data));
			}
			ieeeAddress = TelegesisUtils.packetToByteArray(addr.getBytes());
			
			// Set a dummy frame
			this.frame = new ZNCFrameImpl(-1, 4, null);
		}
	}

	/**
	 * Compares the Node-Left prefix byte by byte, then requires the byte after the separator not
	 * to be ':'. A packet no longer than the prefix, or any mismatch in the prefix, gives false.
	 */
	private boolean isNodeleftMessage(byte[] packet){
		int length = TelegesisConstants.NODELEFT.length;
		if(packet.length > length){
			for(int i = 0; i < length; i++){
				if(packet[i] != TelegesisConstants.NODELEFT[i]){
					return false;
				}
			}
			
			return packet[length + 1] != ':';
		}
		return false;
	}	
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.driver.Message#getData()
	 */
	public byte[] getData() {
		return this.data;
	}
	
	
	public byte[] getNetworkAddress(){
		return this.nwkAddress;
	}
	
	public byte[] getIEEEAddress(){
		return this.ieeeAddress;
	}
	
	public ZigBeeMessage toZigBeeMessage(){
		// Fields the notification lacks are passed as -1. If the constructor did not parse, the
		// addresses and the frame are null here.
		return new ZigBeeMessageImpl(getIEEEAddress(), getNetworkAddress(), -1, -1, -1, frame, -1);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
    	
    	sb.append("TelegesisNodeleftMessage:");
    	sb.append("\n");
    	sb.append("\tIEEE Address: ");
    	sb.append(ByteUtils.bytesToHexString(getIEEEAddress()));
    	sb.append("\n");
    	sb.append("\tNWK Address: ");
    	sb.append(ByteUtils.bytesToHexString(getNetworkAddress()));
    	sb.append("\n");    	

    	return sb.toString();

	}		
}
