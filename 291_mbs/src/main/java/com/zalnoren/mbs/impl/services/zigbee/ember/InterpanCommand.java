/*
 * Builds the outgoing inter-PAN frame. createInterPanPayload assembles MAC, NWK and APS headers
 * from a ZigBeeMessageInterpan plus the local IEEE address and PAN id. It then appends the ZCL
 * frame data behind a leading length byte. The constructor passes that array as the payload of a
 * new EZSP message with a newly generated sequence number. InterpanCallbackResponse uses the same
 * constants to parse this layout back.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.ZigBeeMessageInterpan;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

public class InterpanCommand extends EZSPMessage {
	static final int MAC_FRAME_TYPE_DATA = 1;
	
	static final int MAC_SOURCE_ADDRESS_MODE_SHORT	= (2 << 14);
	static final int MAC_SOURCE_ADDRESS_MODE_LONG = (3 << 14);
	
	static final int MAC_DEST_ADDRESS_MODE_SHORT = (2 << 10);
	static final int MAC_DEST_ADDRESS_MODE_LONG = (3 << 10);
	
	/**
	 * 0x0001 | 0x0800 | 0xC000 = 0xC801: a data frame with a short destination and a long source.
	 */
	static final int SHORT_DEST_FRAME_CONTROL = (MAC_FRAME_TYPE_DATA | MAC_DEST_ADDRESS_MODE_SHORT | MAC_SOURCE_ADDRESS_MODE_LONG);
	/**
	 * 0x0001 | 0x0C00 | 0xC000 = 0xCC01: the same, but with a long destination.
	 */
	static final int LONG_DEST_FRAME_CONTROL = (MAC_FRAME_TYPE_DATA | MAC_DEST_ADDRESS_MODE_LONG | MAC_SOURCE_ADDRESS_MODE_LONG);
	
	/**
	 * Size of the scratch buffer, which holds the headers only; the longest header built here is
	 * 32 bytes.
	 */
	static final int EMBER_AF_MAXIMUM_INTERPAN_LENGTH = 125;
	
	static final int EMBER_AF_INTER_PAN_UNICAST = 0;
	static final int EMBER_AF_INTER_PAN_BROADCAST = 8;
	static final int EMBER_AF_INTER_PAN_MULTICAST = 12;
	/**
	 * Selects bits 2 and 3 of the APS frame control; combined with frame type 3 they give control
	 * bytes 0x03, 0x0B and 0x0F.
	 */
	static final int INTERPAN_APS_FRAME_DELIVERY_MODE_MASK = 12;
	
	static final int MAC_ACK_REQUIRED = 32; 
	static final int NWK_FRAME_CONTROL = 11;
	
	static final int INTERPAN_APS_FRAME_TYPE = 3;
	
	/**
	 * Static, so every payload built in the process takes the next value; as a byte it wraps from
	 * 127 to -128.
	 */
	private static byte macSequenceNumber = 0;

	public static byte[] createInterPanPayload(ZigBeeMessageInterpan message, byte[] srcIeeeAddress, byte[] srcPanId){
		int frameHeadersLength = 0;
		int transmissionMode = message.getTransmissionMode();
		byte[] ieeeAddress = null;
		byte[] nwkAddress = null;
		byte[] panId = message.getPanAddress();
		byte[] frameData = message.getFrame().getFrameData();
		int clusterId = message.getClusterId();
		int profileId = message.getProfileId();
		int addressMode = message.getAddressMode();
		// Address modes 0 and 1 use the 2-byte network address and mode 2 the 8-byte IEEE address.
		// Which one is set decides between the long and short destination frame control.
		switch(addressMode){
		case 0:
		case 1: nwkAddress = message.getNetworkAddress(); break;
		case 2: ieeeAddress = message.getIEEEAddress(); break;
		}
		
		byte[] buffer = new byte[EMBER_AF_MAXIMUM_INTERPAN_LENGTH];
		
		//Write mac headers
		int macFrameControl = (ieeeAddress!=null ? LONG_DEST_FRAME_CONTROL : SHORT_DEST_FRAME_CONTROL);
		// Unicast (mode 1) also requests a MAC acknowledgement, so for example 0xCC01 becomes
		// 0xCC21.
		if(transmissionMode==1){
			macFrameControl|=MAC_ACK_REQUIRED;
		}
		ByteUtils._16BitsToLittleEndian(macFrameControl, buffer, frameHeadersLength);
		frameHeadersLength+=2;
		macSequenceNumber++;
		buffer[frameHeadersLength]=macSequenceNumber;
		frameHeadersLength++;
		ByteUtils.invert(panId, 0, buffer, frameHeadersLength, 2);
		frameHeadersLength+=2;
		if(ieeeAddress!=null){
			ByteUtils.invert(ieeeAddress, 0, buffer, frameHeadersLength, 8);
			frameHeadersLength+=8;
		} else {
			ByteUtils.invert(nwkAddress, 0, buffer, frameHeadersLength, 2);
			frameHeadersLength+=2;
		}
		// The source fields always use the long form, matching the source mode in both frame
		// control values.
		ByteUtils.invert(srcPanId, 0, buffer, frameHeadersLength, 2);
		frameHeadersLength+=2;
		ByteUtils.invert(srcIeeeAddress, 0, buffer, frameHeadersLength, 8);
		frameHeadersLength+=8;
		
		// Write NWK headers
		int nwkFrameControl = NWK_FRAME_CONTROL;
		ByteUtils._16BitsToLittleEndian(nwkFrameControl, buffer, frameHeadersLength);
		frameHeadersLength+=2;
		
		//Write APS Headers
		byte apsFrameControl = INTERPAN_APS_FRAME_TYPE;
		// Any transmission mode other than 1 or 4 is sent as multicast.
		if(transmissionMode == 1){
			apsFrameControl|=EMBER_AF_INTER_PAN_UNICAST;
		} else if(transmissionMode==4){
			apsFrameControl|=EMBER_AF_INTER_PAN_BROADCAST;
		} else {
			apsFrameControl|=EMBER_AF_INTER_PAN_MULTICAST;
		}
		buffer[frameHeadersLength]=apsFrameControl;
		frameHeadersLength++;
		
		// Multicast puts the 2-byte network address after the APS control byte, where the callback
		// parser reads it.
		if(transmissionMode==2){
			ByteUtils.invert(nwkAddress, 0, buffer, frameHeadersLength, 2);
			frameHeadersLength+=2;
		}
		
		ByteUtils._16BitsToLittleEndian(clusterId, buffer, frameHeadersLength);
		frameHeadersLength+=2;
		ByteUtils._16BitsToLittleEndian(profileId, buffer, frameHeadersLength);
		frameHeadersLength+=2;
		
		// Leading byte holds the length of headers and frame data
		byte[] data = new byte[1+frameHeadersLength + frameData.length];
		
		// Example: unicast to an IEEE address has 30 header bytes, so with 5 bytes of frame data
		// the array is 36 long and starts with 35.
		data[0] = (byte)(frameHeadersLength+frameData.length);
		System.arraycopy(buffer, 0, data, 1, frameHeadersLength);
		byte	zclHeader = frameData[0];
		data[1+frameHeadersLength] = zclHeader;
		System.arraycopy(frameData, 1, data, frameHeadersLength+2, frameData.length-1);
		return data;
	}
	
	public InterpanCommand(ZigBeeMessageInterpan message, byte[] srcIeeeAddress, byte[] srcPanId, byte protocolVersion){
		super(EmberUtils.generateSeqNumber(), 0, 150, createInterPanPayload(message, srcIeeeAddress, srcPanId), protocolVersion);
	}
}
