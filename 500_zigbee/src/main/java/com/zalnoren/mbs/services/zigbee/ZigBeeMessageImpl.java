package com.zalnoren.mbs.services.zigbee;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOClusterNames;

/**
 * <p>  ZigBeeMessageImpl represents a concrete implementation of the ZigBeeMessage interface.</p>
 */
public class ZigBeeMessageImpl implements ZigBeeMessage {

	private int clusterId;
	private int destinationEndpoint;
	private byte[] ieeeAddress;
	private byte[] networkAddress;
	private int profileId;	
	/**
	 * -1 means no source endpoint was given. The constructor without srcEndpoint relies on this
	 * default.
	 */
	private int sourceEndpoint = -1;
	private Frame frame;
	private int transmissionMode;
	
	private static final String MESSAGE_NO_ADDRESS_SPECIFIED = "No address specified. Either the IEEEAddress or the Network address must be specified.";
	private static final String MESSAGE_ENDPOINT_NOT_IN_RANGE = "Endpoint value out of range. Endpoints can take values in the range [-1 - 255].";
	private static final String MESSAGE_MULTICAST_NOT_SUPPORTED = "Multicast is not supported by the specified coordinator connection.";

	/**
	 * Constructs a message with the default source endpoint (-1).
	 */
	public ZigBeeMessageImpl(byte[] IEEEAddress, byte[] nwkAddress, int destEndpoint, int profileId, int clusterId, Frame frame, int transmissionMode) {
		this.ieeeAddress = IEEEAddress;
		this.networkAddress = nwkAddress;
		this.destinationEndpoint = destEndpoint;
		this.profileId = profileId;
		this.clusterId = clusterId;
		this.frame = frame;
		this.transmissionMode = transmissionMode;
	}

	/**
	 * This is the constructor of the class that doesn't try to interpret data about the nodes. 
	 * The constructed ZigBeeMessage encapsulates all the data needed to send own ZigBee packet. 
	 * 	@param IEEEAddress the 64-bit address of the target node. Can be null.
	 * 	@param nwkAddress the 16-bit address of the target node. Can be null.
	 * 	@param destEndpoint the destination endpoint of the target node.
	 * 	@param srcEndpoint the source endpoint of the message.
	 * 	@param profileId the profile id of the message.
	 * 	@param clusterId the cluster id of the message.
	 * 	@param frame the frame encapsulating the data of the message.
	 * 	@param transmissionMode indicates the type of transmission of the message.
	 */
	public ZigBeeMessageImpl(byte[] IEEEAddress, byte[] nwkAddress, int destEndpoint, int srcEndpoint, int profileId, int clusterId, Frame frame, int transmissionMode) {
		this.ieeeAddress = IEEEAddress;
		this.networkAddress = nwkAddress;
		this.destinationEndpoint = destEndpoint;
		this.sourceEndpoint = srcEndpoint;
		this.profileId = profileId;
		this.clusterId = clusterId;
		this.frame = frame;
		this.transmissionMode = transmissionMode;
	}

	/**
	 * Shared by both unicast factories. Always builds the message with transmission mode 1,
	 * whatever the caller passes, and does not check endpoint ranges.
	 */
	private static ZigBeeMessage newUnicastMessage(byte[] ieeeAddress, byte[] nwkAddress, int destEndpoint, int srcEndpoint, int profileId, int clusterId, Frame frame, CoordinatorConnection cc) throws ZigBeeException
	{
		// A unicast needs at least one address. Whichever one is missing is filled in from the
		// node discovery service, so both are set on return.
		if(ieeeAddress == null && nwkAddress == null) {
			throw new ZigBeeException(MESSAGE_NO_ADDRESS_SPECIFIED);
		}
		// Resolve the missing address through the node discovery service
		if (ieeeAddress == null) {
			// If no device is known for the given address, the result of this lookup is used
			// without a null check.
			ZigBeeDevice device = cc.getNodeDiscoveryService().getDeviceByNetworkAddress(nwkAddress);
			ieeeAddress = device.getIEEEAddress();
		} else if (nwkAddress == null) {
			ZigBeeDevice device = cc.getNodeDiscoveryService().getDeviceByIEEEAddress(ieeeAddress);
			nwkAddress = device.getNetworkAddress();
		}

		return new ZigBeeMessageImpl(ieeeAddress, nwkAddress, destEndpoint, srcEndpoint, profileId, clusterId, frame, 1);
	}

	/**
	 * Constructs a unicast message, sent to the device with the specified 64-bit and / or 16-bit address.
	 * If neither the IEEE address nor the Network address is specified, ZigBeeException is thrown.
	 */
	public static ZigBeeMessage createUnicastMessage(byte[] ieeeAddress, byte[] nwkAddress, int destEndpoint, int profileId, int clusterId, Frame frame, CoordinatorConnection cc)throws ZigBeeException
	{
		// The three-argument-endpoint variant skips the range check, so the source endpoint stays
		// at -1 and destEndpoint is passed through unchecked.
		return newUnicastMessage(ieeeAddress, nwkAddress, destEndpoint, -1, profileId, clusterId, frame, cc);
	}

	/**
	 * Constructs a unicast message, sent to the device with the specified 64-bit and / or 16-bit address.
	 * If neither the IEEE address nor the Network address is specified, ZigBeeException is thrown.
	 * 
	 */
	public static ZigBeeMessage createUnicastMessage(byte[] ieeeAddress, byte[] nwkAddress, int destEndpoint, int srcEndpoint, 
			int profileId, int clusterId, Frame frame, CoordinatorConnection cc) throws ZigBeeException {

		// Both endpoints must lie in 0..255 here, so -1 is rejected even though the error text
		// allows it. For example, srcEndpoint 256 or destEndpoint -1 both throw.
		if(destEndpoint < 0 || srcEndpoint < 0 || destEndpoint > 255 || srcEndpoint > 255) {
			throw new ZigBeeException(MESSAGE_ENDPOINT_NOT_IN_RANGE);
		}

		return newUnicastMessage(ieeeAddress, nwkAddress, destEndpoint, srcEndpoint, profileId, clusterId, frame, cc);
	}

	/**
	 * Constructs a multicast message, sent to the group with the specified Network address.
	 * If multicast is not supported ZigBeeException is thrown.
	 */
	public static ZigBeeMessage createMulticastMessage(byte[] groupAddress, int profileId, int clusterId, Frame frame, CoordinatorConnection cc) throws ZigBeeException	{
		
		TransmitService ts = cc.getTransmitService();
		// Bit 2 of the supported modes mask marks multicast. For example, a mask of 5 (binary 101)
		// lacks it and throws, while 6 (binary 110) passes.
		if ((ts.getSupportedTransmitModes() & 2) != 2) {
			throw new ZigBeeException(MESSAGE_MULTICAST_NOT_SUPPORTED);
		}
		// A group message carries no IEEE address and no destination endpoint (-1). The group
		// address goes into the network address field and the mode is 2. This constructor leaves
		// the source endpoint at -1.
		return new ZigBeeMessageImpl(null, groupAddress, -1, profileId, clusterId, frame, 2);
	}

	/**
	 * Constructs a multicast message, sent to the group with the specified Network address.
	 * If multicast is not supported ZigBeeException is thrown.
	 * 
	 */
	public static ZigBeeMessage createMulticastMessage(byte[] groupAddress, int srcEndpoint, int profileId, int clusterId, 
			Frame frame, CoordinatorConnection cc) throws ZigBeeException {
		
		// This is the same multicast capability check as the overload without a source endpoint.
		TransmitService ts = cc.getTransmitService();
		if ((ts.getSupportedTransmitModes() & 2) != 2) {
			throw new ZigBeeException(MESSAGE_MULTICAST_NOT_SUPPORTED);
		}
		return new ZigBeeMessageImpl(null, groupAddress, -1, srcEndpoint, profileId, clusterId, frame, 
				2);
	}

	/**
	 * Constructs a broadcast message, sent to all nodes in the network.
	 * 
	 */
	public static ZigBeeMessage createBroadcastMessage(int profileId, int clusterId, Frame frame)throws ZigBeeException{
		// A broadcast always uses the shared 16-bit broadcast address with destination endpoint
		// 255 and mode 4. No capability check is made, unlike multicast.
		return new ZigBeeMessageImpl(null, Constants._16_BIT_BROADCAST_ADDRESS, 255, profileId, clusterId, frame, 4);
	}

	/**
	 * Constructs a broadcast message, sent to all nodes in the network.
	 * 
	 */
	public static ZigBeeMessage createBroadcastMessage(int srcEndpoint, int profileId, int clusterId, Frame frame)throws ZigBeeException{
		return new ZigBeeMessageImpl(null, Constants._16_BIT_BROADCAST_ADDRESS, 255, srcEndpoint, profileId, clusterId, frame, 4);
	}

	@Override
	public int getClusterId() {
		return clusterId;
	}

	@Override
	public int getDestinationEndpoint() {
		return destinationEndpoint;
	}

	@Override
	public byte[] getIEEEAddress() {
		return ieeeAddress;
	}

	@Override
	public byte[] getNetworkAddress() {
		return networkAddress;
	}

	@Override
	public int getProfileId() {
		return profileId;
	}

	@Override
	public int getSourceEndpoint() {
		return sourceEndpoint;
	}

	public void setClusterId(int clusterId) {
		this.clusterId = clusterId;
	}

	public void setDestinationEndpoint(int destinationEndpoint) {
		this.destinationEndpoint = destinationEndpoint;
	}

	public void setIEEEAddress(byte[] address) {
		this.ieeeAddress = address;
	}

	public void setNetworkAddress(byte[] networkAddress) {
		this.networkAddress = networkAddress;
	}

	@Override
	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}

	@Override
	public void setSourceEndpoint(int sourceEndpoint) {
		this.sourceEndpoint = sourceEndpoint;
	}

	@Override
	public Frame getFrame() {
		return frame;
	}

	public void setFrame(Frame frame) {
		this.frame = frame;
	}

	/**
	 * Returns a string containing message details.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(250).append("ZigBeeMessage")
		.append("\n")
		.append("\tTransmission Mode: ")
		.append(ZigBeeUtils.getTransmissionModeString(getTransmissionMode()))
		.append("\n")		
		.append("\tIEEE Address: ")
		.append(ByteUtils.bytesToHexString(getIEEEAddress()))
		.append("\n")
		.append("\tNWK Address: ")
		.append(ByteUtils.bytesToHexString(getNetworkAddress()))
		.append("\n")
		.append("\tDestination Endpoint: ")
		.append(getDestinationEndpoint())
		.append("\n")
		.append("\tSource Endpoint: ")
		.append(getSourceEndpoint())
		.append("\n")
		.append("\tProfile Id: 0x")
		.append(ByteUtils.toHexString(getProfileId()))
		.append("\n")
		.append("\tCluster Id:  0x")
		.append(ByteUtils.toHexString(getClusterId()));

		// Profile 0 marks a ZDO message, so the cluster id is also printed by its ZDO name.
		if(getProfileId() == 0) {
			sb.append(' ')
			.append(ZDOClusterNames.getClusterName(getClusterId()));
		} 

		// The payload is printed as "null" if the message was built or set with a null frame.
		sb.append("\n")
		.append("\tPayload: ")
		.append(getFrame() == null ? "null" : ByteUtils.bytesToHexString(getFrame().getFrameData()));

		return sb.toString();
	}
	
	@Override
	public int getTransmissionMode() {
		return transmissionMode;
	}

	public void setTransmissionMode(int transmissionMode) {
		this.transmissionMode = transmissionMode;
	}

}
