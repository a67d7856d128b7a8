/*
 * Reports a node's 16-bit and 64-bit addresses together with its parent's 16-bit address, as a
 * ZigBeeMessage that carries no payload. Every other getter returns -1 or null, and the profile
 * and source-endpoint setters discard their argument. The constructor fixes the parent address for
 * good, while setters can replace the node's own two addresses.
 */
package com.zalnoren.mbs.services.zigbee;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

public class ZigBeeMessageNewNodeImpl implements ZigBeeMessageNewNode {

	private byte[] ieeeAddress;
	private byte[] networkAddress;
	private final byte[] parentNetworkAddress;

	/**
	 * Takes the 16-bit address first and the 64-bit address second, the reverse of the order in
	 * ZigBeeMessageImpl's constructors.
	 */
	public ZigBeeMessageNewNodeImpl(byte[] nwkAddress, byte[] ieeeAddress, byte[] parentNetworkAddress) {
		this.networkAddress = nwkAddress;
		this.ieeeAddress = ieeeAddress;
		this.parentNetworkAddress = parentNetworkAddress;
	}

	@Override
	public byte[] getParentNetworkAddress() {
		return parentNetworkAddress;
	}

	@Override
	public byte[] getNetworkAddress() {
		return networkAddress;
	}

	@Override
	public byte[] getIEEEAddress() {
		return ieeeAddress;
	}

	@Override
	public int getDestinationEndpoint() {
		return -1;
	}

	@Override
	public int getClusterId() {
		return -1;
	}

	@Override
	public int getProfileId() {
		return -1;
	}

	@Override
	public int getSourceEndpoint() {
		return -1;
	}

	@Override
	public Frame getFrame() {
		// No payload exists, so every call returns null.
		return null;
	}

	@Override
	public int getTransmissionMode() {
		return -1;
	}

	@Override
	public void setProfileId(int profileId) {
	}

	@Override
	public void setSourceEndpoint(int sourceEndpoint) {
	}

	public void setIEEEAddress(byte[] address) {
		this.ieeeAddress = address;
	}

	public void setNetworkAddress(byte[] networkAddress) {
		this.networkAddress = networkAddress;
	}

	/**
	 * Returns a string containing message details.
	 */
	@Override
	public String toString() {
		// Prints only the three addresses; profile, cluster, endpoints and payload are left out,
		// and each line ends with a newline, including the last.
		StringBuilder sb =
			new StringBuilder(150)
				.append("ZigBeeMessageNewNode")
				.append("\n")
				.append("\tIEEE Address: ")
				.append(ByteUtils.bytesToHexString(getIEEEAddress()))
				.append("\n")
				.append("\tNWK Address: ")
				.append(ByteUtils.bytesToHexString(getNetworkAddress()))
				.append("\n")
				.append("\tParent NWK Address: ")
				.append(ByteUtils.bytesToHexString(getParentNetworkAddress()))
				.append("\n");

		return sb.toString();
	}

}
