/*
 * Builds the complete byte command for a unicast send in its constructor. The command is an
 * optional register-write prefix carrying the main function mask, then the AT_SENDUCASTB header,
 * and then the comma-separated hex fields. Those fields are the payload length, the destination
 * address (the network address if present, otherwise the IEEE address), the endpoints, the profile
 * and the cluster. After a carriage return come the raw payload bytes and CR LF. It also looks up,
 * from ZCL metadata, which command IDs a reply may carry.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisMessage;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.utils.ZCLUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOClusterNames;

public class TelegesisUCASTMessage extends TelegesisMessage {

	private byte[] nwkAddress;
	private byte[] ieeeAddress;

	/**
	 * A null list means any response command is accepted.
	 */
	private int[] validResponseCommandIds;

	public TelegesisUCASTMessage(byte[] ieeeAddress, 
								 byte[] networkAddress,
								 Frame frame, 
								 int sourceEndpoint,
								 int destinationEndpoint, 
								 int profileId, 
								 int clusterId) 
	{
		this(ieeeAddress, networkAddress, frame, sourceEndpoint, destinationEndpoint, profileId, clusterId, 0);
	}

	public TelegesisUCASTMessage(byte[] ieeeAddress, 
								 byte[] networkAddress, 
								 Frame frame, 
								 int sourceEndpoint,
	                             int destinationEndpoint, 
	                             int profileId, 
	                             int clusterId, 
	                             int mainFunctionMask) {
		super(null, frame.getTransactionId());

		this.nwkAddress = networkAddress;
		this.ieeeAddress = ieeeAddress;
		this.frame = frame;
		this.frameData = this.frame.getFrameData();
		this.sourceEndpoint = sourceEndpoint;
		this.destinationEndpoint = destinationEndpoint;
		this.profileId = profileId;
		this.clusterId = clusterId;

		byte[] arr = null;

		int frameLength = frameData.length;
		byte[] mainFunctionRegSet = null;
		// The mask is written as four hex digits, so a mask of 0x20 becomes "0020".
		if (mainFunctionMask != 0) {
			mainFunctionRegSet = 
				ATCommandsManager.getSetRegisterPayload
				(
					10,
					TelegesisUtils.toHexString(mainFunctionMask, 4),
					true
				);
		}

		int totalLength = 0;
		if(mainFunctionRegSet != null) {
			totalLength += mainFunctionRegSet.length;
		}
		// Command header, parameters and line endings without the payload
		if (nwkAddress != null) {
			// The array is sized exactly, so these constants must stay in step with the header and
			// field widths written below, or the writes run past the end of the array.
			totalLength += 40;
		} else {
			totalLength += 52;
		}
		totalLength += frameLength;
		arr = new byte[totalLength];

		int offset = 0;
		if(mainFunctionRegSet != null){
			System.arraycopy(mainFunctionRegSet, 0, arr, offset, mainFunctionRegSet.length);
			offset += mainFunctionRegSet.length;
		}
		System.arraycopy(TelegesisConstants.AT_SENDUCASTB, 0, arr, offset, TelegesisConstants.AT_SENDUCASTB.length);
		offset += TelegesisConstants.AT_SENDUCASTB.length;
		
		// The length field has only two hex digits. That is why payloads over 255 bytes are
		// rejected further down, before the payload is copied and before data is set.
		offset = TelegesisUtils.writeValueAsHexString(frameLength, 2, arr, offset);
		arr[offset++] = ',';
		if(nwkAddress != null){
			offset = TelegesisUtils.writeAddressAsHexString(nwkAddress, arr, offset);
		} else {
			offset = TelegesisUtils.writeAddressAsHexString(ieeeAddress, arr, offset);
		}
		arr[offset++] = ',';
		offset = TelegesisUtils.writeValueAsHexString(sourceEndpoint, 2, arr, offset);
		arr[offset++] = ',';
		offset = TelegesisUtils.writeValueAsHexString(destinationEndpoint, 2, arr, offset);
		arr[offset++] = ',';
		offset = TelegesisUtils.writeValueAsHexString(profileId, 4, arr, offset);
		arr[offset++] = ',';
		offset = TelegesisUtils.writeValueAsHexString(clusterId, 4, arr, offset);
		// A carriage return ends the command line; the binary payload follows as raw bytes, not as
		// hex text.
		arr[offset++] = '\r';
		
		if(frameLength > 0xFF){
			throw new IllegalArgumentException("Payload size cannot exceed 255 bytes: " + frameLength);
		}
		
		System.arraycopy(frameData, 0, arr, offset, frameLength);
		offset += frameLength;
		
		arr[offset++] = '\r';
		arr[offset++] = '\n';

		this.data = arr;
		
		// The result comes from the static metadata service and may be null, which
		// isValidResponseCommand treats as accepting any command.
		validResponseCommandIds = ZCLUtils.getGeneratedCommandIds(Activator.zclMetaDataService, 
																  profileId, 
																  clusterId,
																  frame);
	}

	public boolean isValidResponseCommand(int cmdId) {
		if (validResponseCommandIds != null) {
			return ByteUtils.contains(cmdId, validResponseCommandIds);
		}
		return true;
	}
	
	public byte[] getNetworkAddress() {
		return nwkAddress;
	}
	
	public byte[] getIEEEAddress() {
		return ieeeAddress;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TelegesisUCASTMessage:");
		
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
		
		// The cluster name is added only for the ZDO profile; the hex cluster ID always follows.
		if (getProfileId() == 0) {
			sb.append(ZDOClusterNames.getClusterName(getClusterId()));
		}

		sb.append(" 0x");
		sb.append(ByteUtils.toHexString(getClusterId()));
		
		if (validResponseCommandIds != null && validResponseCommandIds.length > 0) {
			sb.append("\n");
			
			sb.append("\tValid Responses: [");
			sb.append(validResponseCommandIds[0]);
			
			for (int i = 1; i < validResponseCommandIds.length; i++) {
				sb.append(',').append(validResponseCommandIds[i]);
			}
			sb.append(']');
		}
		
		sb.append("\n");
		sb.append("\tPayload: ");
		sb.append(ByteUtils.bytesToHexString(getFrame().getFrameData()));

		return sb.toString();
	}
}
