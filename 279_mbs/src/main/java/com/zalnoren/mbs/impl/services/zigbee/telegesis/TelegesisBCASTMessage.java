package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisMessage;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOClusterNames;

/**
 * Builds an AT+SENDMCASTB request addressed to a broadcast network address, optionally preceded by
 * a register-write command, and marks the message as a multicast request.
 */
public class TelegesisBCASTMessage extends TelegesisMessage 
{
	private byte[] broadcastNwkAddress;
	
	/**
	 * Prepares the message for sending, upon construction.
	 * @param broadcastNwkAddress
	 * @param frame
	 * @param sourceEndpoint
	 * @param destinationEndpoint
	 * @param profileId
	 * @param clusterId
	 */
	public TelegesisBCASTMessage(byte[] broadcastNwkAddress , Frame frame, int sourceEndpoint, int destinationEndpoint, int profileId,
			  int clusterId)
	{
		this(broadcastNwkAddress, frame, sourceEndpoint, destinationEndpoint, profileId, clusterId, 0);
	}
	
	/**
	 * Prepares the message for sending, upon construction.
	 * @param broadcastNwkAddress
	 * @param frame
	 * @param sourceEndpoint
	 * @param destinationEndpoint
	 * @param profileId
	 * @param clusterId
	 * @param mainFunctionMask - the main function mask to set before sending,
	 * or 0 to leave it unchanged
	 */
	public TelegesisBCASTMessage(byte[] broadcastNwkAddress , Frame frame, int sourceEndpoint, int destinationEndpoint, int profileId,
			  int clusterId, int mainFunctionMask) 
	{
		// No destination address is passed to the superclass; the broadcast address is kept in its
		// own field instead.
		super(null, frame.getTransactionId());
		
		this.broadcastNwkAddress = broadcastNwkAddress;
		this.frame = frame;
		frameData = frame.getFrameData();
		this.sourceEndpoint = sourceEndpoint;
		this.destinationEndpoint = destinationEndpoint;
		this.profileId = profileId;
		this.clusterId = clusterId;
		
		byte[] arr = null;
		
		int frameLength = frameData.length;
		
		byte[] mainFunctionRegSet = null;
		// A mask of 0 means no register write is prepended, so the buffer holds only the send
		// command.
		if (mainFunctionMask != 0) {
			mainFunctionRegSet =
						ATCommandsManager.getSetRegisterPayload(
									10, TelegesisUtils.toHexString(mainFunctionMask, 4), true);
		}
		
		int totalLength = 0;
		if (mainFunctionRegSet != null) {
			totalLength += mainFunctionRegSet.length;
		}
		
		// Fixed part: command prefix, the hex parameters with their ',' separators,
		// '\r' before the payload and '\r' '\n' after it.
		// '\r' = 0x0d = 13
		// '\n' = 0x0a = 10
		
		totalLength += 43 + frameLength;

		// The buffer is sized exactly, so every write below must add up to 43 fixed bytes plus the
		// payload plus any register command; changing a field width or separator means changing 43
		// too.
		arr = new byte[totalLength];
		int offset = 0;
		
		// If necessary, writing command to set the main function before sending
		if (mainFunctionRegSet != null) {
			System.arraycopy(mainFunctionRegSet, 0, arr, offset, mainFunctionRegSet.length);
			offset += mainFunctionRegSet.length;
		}
		
		// Writing the request. Format: AT+SENDMCASTB:LL,RR,AAAA,SS,DD,PPPP,CCCC[CR]<payload>[CR][LF]
		System.arraycopy(TelegesisConstants.AT_SENDMCASTB, 0, arr, offset, TelegesisConstants.AT_SENDMCASTB.length);
		offset += TelegesisConstants.AT_SENDMCASTB.length;
		 
		offset = TelegesisUtils.writeValueAsHexString(frameLength, 2, arr, offset);
		arr[offset++] = ',';
		
		// The second parameter is written as the constant 5 in two hex digits.
		offset = TelegesisUtils.writeValueAsHexString(5, 2, arr, offset);
		arr[offset++] = ',';
		
		offset = TelegesisUtils.writeAddressAsHexString(broadcastNwkAddress, arr, offset);
		arr[offset++] = ',';
		
		// Writing the source endpoint parameter.
		offset = TelegesisUtils.writeValueAsHexString(sourceEndpoint, 2, arr, offset);
		arr[offset++] = ',';
		
		// Writing the destination endpoint parameter.
		offset = TelegesisUtils.writeValueAsHexString(destinationEndpoint, 2, arr, offset);
		arr[offset++] = ',';
		
		// Writing the Profile Id parameter.
		offset = TelegesisUtils.writeValueAsHexString(profileId, 4, arr, offset);
		arr[offset++] = ',';
		
		// Writing the ClusterId parameter.
		offset = TelegesisUtils.writeValueAsHexString(clusterId, 4, arr, offset);
		// The cluster id ends with '\r' instead of ',' because the payload follows directly.
		arr[offset++] = '\r';
			
    	// Writing the payload
    	if (frameLength > 255) {
			// The length was already written as two hex digits, so a payload over 255 (0xFF)
			// cannot be expressed; the check throws before the payload is copied.
			throw new IllegalArgumentException("Payload size cannot exceed 255 bytes: " + frameLength);
		}
            
		System.arraycopy(frameData, 0, arr, offset, frameLength);
		offset += frameLength;
    	    	
		// Writing '\r\n'
		arr[offset++] = '\r';
		arr[offset++] = '\n';
		
		data = arr;
		isMultiCastRequest = true;
	}
	
	public byte[] getBroadcastNwkAddress() {
		return broadcastNwkAddress;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TelegesisBCASTMessage:");
		sb.append("\n");
		sb.append("\tBroadcast NWK Address: ");
		sb.append(ByteUtils.bytesToHexString(getBroadcastNwkAddress()));
		sb.append("\n");
		sb.append("\tDestination Endpoint: ");
		sb.append(getDestinationEndpoint());
		sb.append("\n");
		sb.append("\tSource Endpoint: ");
		sb.append(getSourceEndpoint());
		sb.append("\n");
		sb.append("\tProfile Id: ");
		sb.append("0x");
		sb.append(ByteUtils.toHexString(getProfileId()));
		sb.append("\n");
		sb.append("\tCluster Id: ");
		if (getProfileId() == 0) {
			// ZDO cluster names are looked up only for profile 0.
			sb.append(ZDOClusterNames.getClusterName(getClusterId()));
		}
		sb.append(" 0x");
		sb.append(ByteUtils.toHexString(getClusterId()));
		sb.append("\n");
		sb.append("\tPayload: ");
		sb.append(ByteUtils.bytesToHexString(getFrame().getFrameData()));
		return sb.toString();
	}

}
