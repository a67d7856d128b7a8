/*
 * Holds the fields of an inter-PAN message: address mode, PAN address, 64-bit and 16-bit
 * addresses, profile and cluster ids, payload frame and transmission mode. The constructor sets
 * all of them, and plain setters can replace any of them later with no range or null checks.
 * Endpoints are not stored: both endpoint getters return -1 and both endpoint setters discard
 * their argument. toString renders the state as tab-indented lines with addresses and ids in hex,
 * and adds a cluster name when the profile id is 0.
 */
package com.zalnoren.mbs.services.zigbee;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOClusterNames;

public class ZigBeeMessageInterpanImpl implements ZigBeeMessageInterpan {

	/**
	 * Expected to be one of the interface's ADDRESS_MODE_NODE, ADDRESS_MODE_GROUP or
	 * ADDRESS_MODE_IEEE constants, but neither the constructor nor setAddressMode checks the
	 * value.
	 */
	private int addressMode;
	private byte[] panAddress;
	private int clusterId;
	private byte[] IEEEAddress;
	private byte[] networkAddress;
	private int profileId;	
	private Frame frame;
	private int transmissionMode;
	
	/**
	 * This constructor is used to construct the interpan message
	 */
	public ZigBeeMessageInterpanImpl(int addressMode, byte[] IEEEAddress, byte[] nwkAddress, byte[] panAddress,	
			int profileId, int clusterId, Frame frame, int transmissionMode) {

		this.addressMode = addressMode;
		this.IEEEAddress = IEEEAddress;
		this.networkAddress = nwkAddress;
		this.panAddress = panAddress;
		this.profileId = profileId;
		this.clusterId = clusterId;
		this.frame = frame;
		this.transmissionMode = transmissionMode;
	}

	@Override
	public byte[] getPanAddress() {
		return panAddress;
	}
	
	@Override
	public int getAddressMode() {
		return addressMode;
	}
	
	@Override
	public int getClusterId() {
		return clusterId;
	}

	@Override
	public int getDestinationEndpoint() {
		// Always -1, whatever is passed to setDestinationEndpoint, because the class has no
		// endpoint field.
		return -1;
	}

	@Override
	public byte[] getIEEEAddress() {
		return IEEEAddress;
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
		return -1;
	}

	@Override
	public void setPanAddress(byte[] panAddress) {
		this.panAddress = panAddress;
	}
	
	@Override
	public void setAddressMode(int addressMode) {
		this.addressMode = addressMode;
	}

	public void setClusterId(int clusterId) {
		this.clusterId = clusterId;
	}

	/**
	 * Discards the value, so getDestinationEndpoint still returns -1 afterwards.
	 */
	public void setDestinationEndpoint(int destinationEndpoint) {
	}

	public void setIEEEAddress(byte[] address) {
		this.IEEEAddress = address;
	}

	public void setNetworkAddress(byte[] networkAddress) {
		this.networkAddress = networkAddress;
	}

	@Override
	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}

	/**
	 * Discards the value, so getSourceEndpoint keeps returning -1.
	 */
	@Override
	public void setSourceEndpoint(int sourceEndpoint) {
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
		// Unlike ZigBeeMessageImpl, no endpoint lines are printed, because this message type has
		// none; the capacity of 300 is only an initial sizing hint.
		StringBuilder sb = new StringBuilder(300).append("ZigBeeInterPanMessage")
		.append("\n")
		.append("\tTransmission Mode: ")
		.append(ZigBeeUtils.getTransmissionModeString(getTransmissionMode()))
		.append("\n")
		.append("\tPan Address: ")
		.append(ByteUtils.bytesToHexString(getPanAddress()))
		.append("\n")
		.append("\tIEEE Address: ")
		.append(ByteUtils.bytesToHexString(getIEEEAddress()))
		.append("\n")
		.append("\tNWK Address: ")
		.append(ByteUtils.bytesToHexString(getNetworkAddress()))
		.append("\n")
		.append("\tProfile Id: 0x")
		.append(ByteUtils.toHexString(getProfileId()))
		.append("\n")
		.append("\tCluster Id: 0x")
		.append(ByteUtils.toHexString(getClusterId()));

		// Profile id 0 selects the ZDO cluster names, so the name from ZDOClusterNames follows the
		// hex id after a single space.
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
