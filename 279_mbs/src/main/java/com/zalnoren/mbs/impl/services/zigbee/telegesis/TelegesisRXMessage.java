/*
 * Parses an RX notification line from the module into addresses, profile, endpoints, cluster,
 * payload frame, RSSI and LQI. The constructor does all the work: header fields are read with a
 * tokenizer, while the payload is cut out by byte positions so that commas or colons inside it
 * cannot shift the fields. The payload becomes a ZDO or ZCL frame, and that frame's transaction id
 * becomes the message id. The getters and toString only read what the constructor set; for data
 * that does not start with the RX prefix, every field keeps its default.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisMessage;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOClusterNames;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;

import java.util.StringTokenizer;

/**
 * Messages received from TDCP. Either notification messages for received
 * TransmitMessages or special messages that comes uncoupled.
 * 
 *
 */
public class TelegesisRXMessage extends TelegesisMessage {
	
	private byte[] nwkAddress;
	
	private byte[] ieeeAddress;

	private byte[] frameData;
	
	private Frame frame;
	
	private int sourceEndpoint;

	private int destinationEndpoint;

	private int profileId;

	private int clusterId;
	
 	private int rssi;
	
 	private int lqi;

	/**
	 * 
	 * @param data
	 *            incoming data from TDCP.
	 */
 	
	public TelegesisRXMessage(byte[] data) {
		// The id passed here is -1 and is replaced by the frame's transaction id once the payload
		// is parsed.
		super(data, -1);
		// Data that does not start with the two RX prefix bytes is not treated as an error; the
		// object keeps null addresses and zero numeric fields.
		if(data.length < 2 || data[0] != TelegesisConstants.RX[0] || data[1] != TelegesisConstants.RX[1]){
			//Not recieve notification
			return;
		}
		int frameLen = -1;
		String packet = new String(data);
		/*********** Parse packet by tokens, ':' and ',' separate tokens ***********/
		StringTokenizer tokenizer = new StringTokenizer(packet, ":,");
		tokenizer.nextToken(); //skip RX: token
		
		String addr = tokenizer.nextToken();
		byte[] addrBytes = addr.getBytes();
		// The IEEE address is optional: a 16-character token is read as 8 bytes from hex pairs,
		// and the token after it must then be the NWK address.
		if(addr.length() == 16) {
			/*********** Get the IEEE address from the packet ***********/			
			ieeeAddress = new byte[8];				
			for(int i=0; i < 8; ++i){
				ieeeAddress[i] = (byte) TelegesisUtils.readValueFromHexString(addrBytes, 2, i*2);
			}
			addr = tokenizer.nextToken();
			addrBytes = addr.getBytes();
		}
		// A NWK token of any length other than 4 characters rejects the whole line; 4 characters
		// give 2 bytes.
		if(addrBytes.length == 4) {
			/*********** Get the NWK address from  the packet ***********/			
			nwkAddress = new byte[2];	
			for(int i=0; i < 2; ++i){
				nwkAddress[i] = (byte) TelegesisUtils.readValueFromHexString(addrBytes, 2, i*2);
			}
		} else {
			throw new IllegalArgumentException("Invalid RX notification format: " + ByteUtils.bytesToHexString(data));
		}
		
		/*********** Get the profileId from the packet ***********/		
		this.profileId = Integer.parseInt(tokenizer.nextToken(), 16);
		
		/*********** Get the destination endpoint from the packet ***********/
		this.destinationEndpoint = Integer.parseInt(tokenizer.nextToken(), 16);
		
		/*********** Get the source endpoint from the packet ***********/
		this.sourceEndpoint = Integer.parseInt(tokenizer.nextToken(), 16);
		
		/*********** Get the clusterId from the packet ***********/
		this.clusterId = Integer.parseInt(tokenizer.nextToken(), 16);
		
		/*********** Get the frame length from the packet ***********/			
		frameLen = Integer.parseInt(tokenizer.nextToken(), 16);
		
		// Starting at index 4 skips the colon after the RX prefix, so offset ends one past the
		// next colon, the one just before the payload.
		int offset = 4;
		while(offset < data.length && data[offset++] != ':');
		int end = data.length;
		int cnt = 2;
		// Walking back from the end to the second-to-last comma leaves end on the comma before
		// RSSI, so the payload itself may contain commas or colons.
		while(cnt > 0 && end > offset) {
			if(data[--end] == ',') {
				cnt--;
			}
		}
		// Rejects a line with fewer than two trailing commas, no colon before the payload, or a
		// length field that disagrees with the bytes between. For example, '05:' followed by 5
		// payload bytes and then ',C5,FF' passes, since 0x05 equals end - offset.
		if(cnt > 0 || offset == data.length || frameLen < 0 || frameLen != end - (offset)) {
			throw new IllegalArgumentException("Invalid RX notification format (specified length was "+ frameLen+", actual length was " + (end - (offset))+"): " + ByteUtils.bytesToHexString(data));		
		}
		/******** Get the frame data and create driver frame from it **********/
		this.frameData = new byte[frameLen];
		System.arraycopy(data, offset, frameData, 0, frameLen);			
		
		// Source endpoint 0 together with profile 0 selects a ZDO frame; every other combination
		// is parsed as ZCL.
		if (this.sourceEndpoint == 0 && this.profileId == 0) {
			frame = new ZDOFrameImpl(
					frameData, 0, frameLen);
			
		} else {
			frame = new ZCLFrameImpl(frameData);
		}
		id = frame.getTransactionId();	
		
		offset += frameLen;
		
		// offset now equals end, so this string is the tail ',RSSI,LQI', whose two hex tokens are
		// read next.
		packet = new String(data, offset, data.length - end);
		tokenizer = new StringTokenizer(packet, ",");

		
		/*********** Get the RSSI from the packet ***********/
		this.rssi = Integer.parseInt(tokenizer.nextToken(), 16);
		
		/*********** Get the LQI from the packet ***********/
		this.lqi = Integer.parseInt(tokenizer.nextToken(), 16);
	}
	

	public byte[] getNetworkAddress(){
		return this.nwkAddress;
	}
	
	public byte[] getIEEEAddress(){
		return this.ieeeAddress;
	}
	
	public byte[] getFrameData(){
		return this.frameData;
	}

	public int getSourceEndpoint() {
		return this.sourceEndpoint;
	}

	public int getDestinationEndpoint() {
		return this.destinationEndpoint;
	}
	
	public int getProfileId(){
		return this.profileId;
	}
	
	public int getClusterId() {
		return this.clusterId;
	}
	
	public Frame getFrame() {
		return this.frame;
	}

	public int getRSSI() {
		return this.rssi;
	}
	
	public int getLQI() {
		return this.lqi;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
    	
		sb.append("TelegesisRXMessage:");
    	sb.append("\n");    	
    	sb.append("\tIEEE Address: ");
    	sb.append(ByteUtils.bytesToHexString(getIEEEAddress()));
    	sb.append("\n");
    	sb.append("\tNWK Address: ");
    	sb.append(ByteUtils.bytesToHexString(getNetworkAddress()));
    	sb.append("\n");    	
        sb.append("\tDestination Endpoint: ");
       	sb.append(getDestinationEndpoint());
       	sb.append("\n");
        sb.append("\tSource Endpoint: ");
       	sb.append(getSourceEndpoint());
       	sb.append("\n");
       	sb.append("\tProfile Id: 0x");
       	sb.append(ByteUtils.toHexString(getProfileId()));
       	sb.append("\n");
       	sb.append("\tCluster Id: ");
       	// The cluster name is looked up only for profile 0; for other profiles only the hex id is
       	// shown.
       	if (getProfileId() == 0){
       		sb.append(ZDOClusterNames.getClusterName(getClusterId()));
       	}
    	
       	sb.append(" 0x");
       	sb.append(ByteUtils.toHexString(getClusterId()));
       	sb.append("\n");
       	sb.append("\tRSSI: 0x");
       	sb.append(ByteUtils.toHexString(getRSSI()));
       	sb.append("\n");
       	sb.append("\tLQI: 0x");
       	sb.append(ByteUtils.toHexString(getLQI()));
       	sb.append("\n");
       	sb.append("\tPayload: ");    	
    	sb.append(ByteUtils.bytesToHexString(getFrame().getFrameData()));

    	return sb.toString();
	}
}
