/*
 * Holds a node descriptor, built either from the caller's field values or decoded from a
 * Node_Desc_rsp's descriptor bytes. The byte constructor reads fixed offsets up to index 12 and
 * masks out each bit field, so it needs at least 13 bytes; a shorter array makes it throw
 * ArrayIndexOutOfBoundsException. The fields are set only by the constructors and are read through
 * the getters.
 */
package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptor;

/**
 * A node descriptor, given by its fields or parsed from its 13-byte over-the-air form (logical type and
 * descriptor flags, frequency band, MAC capability flags, manufacturer code, buffer and transfer sizes,
 * server mask, descriptor capability flags).
 */
public class NodeDescriptorImpl implements NodeDescriptor {

	private int logicalType;
	private int frequencyBand;
	private int manufacturerCode;
	private int serverMask;
	private boolean complexDescriptorAvailable;
	private boolean userDescriptorAvailable;
	private boolean extendedActiveEndpointListAvailable;
	private boolean extendedSimpleDescriptorListAvailable;
	private int maxBufferSize;
	private int maxIncomingTransferSize;
	private int maxOutgoingTransferSize;
	private boolean addressAllocate;
	private boolean alternatePANCoordinator;
	private boolean fullFunctionDevice;
	private boolean mainsPower;
	private boolean receiverOnWhenIdle;
	private boolean securityCapable;

	/**
	 * Stores each argument unchanged; nothing checks that the logical type or frequency band fits
	 * its bit width.
	 */
	public NodeDescriptorImpl(int logicalType, int frequencyBand, int manufacturerCode, int serverMask,
			boolean complexDescriptorAvailable, boolean userDescriptorAvailable,
			boolean extendedActiveEndpointListAvailable, boolean extendedSimpleDescriptorListAvailable,
			int maxBufferSize, int maxIncomingTransferSize, int maxOutgoingTransferSize, boolean addressAllocate,
			boolean alternatePANCoordinator, boolean fullFunctionDevice, boolean mainsPower,
			boolean receiverOnWhenIdle, boolean securityCapable) {
		this.logicalType = logicalType;
		this.frequencyBand = frequencyBand;
		this.manufacturerCode = manufacturerCode;
		this.serverMask = serverMask;
		this.complexDescriptorAvailable = complexDescriptorAvailable;
		this.userDescriptorAvailable = userDescriptorAvailable;
		this.extendedActiveEndpointListAvailable = extendedActiveEndpointListAvailable;
		this.extendedSimpleDescriptorListAvailable = extendedSimpleDescriptorListAvailable;
		this.maxBufferSize = maxBufferSize;
		this.maxIncomingTransferSize = maxIncomingTransferSize;
		this.maxOutgoingTransferSize = maxOutgoingTransferSize;
		this.addressAllocate = addressAllocate;
		this.alternatePANCoordinator = alternatePANCoordinator;
		this.fullFunctionDevice = fullFunctionDevice;
		this.mainsPower = mainsPower;
		this.receiverOnWhenIdle = receiverOnWhenIdle;
		this.securityCapable = securityCapable;
	}

	public NodeDescriptorImpl(byte[] data) {
		// Bits 0-2 of byte 0 give the logical type, bit 3 the complex descriptor flag and bit 4
		// the user descriptor flag. For 0x12 the type is 2 and only the user descriptor flag is
		// set.
		logicalType = data[0] & 0x07;
		complexDescriptorAvailable = (data[0] & 0x08) != 0;
		userDescriptorAvailable = (data[0] & 0x10) != 0;
		// The band is the top five bits of byte 1. Shifting right by 3 and masking with 0x1F also
		// drops the sign bits that a negative byte brings, so 0x40 gives 0x08.
		frequencyBand = (data[1] >> 3) & 0x1F;
		// Bits 4 and 5 of the MAC capability byte are not read. For 0x8E the device is a full
		// function device, mains powered, with its receiver on when idle and address allocation
		// set, but not an alternate PAN coordinator.
		int mac = data[2] & 0xFF;
		alternatePANCoordinator = (mac & 0x01) != 0;
		fullFunctionDevice = (mac & 0x02) != 0;
		mainsPower = (mac & 0x04) != 0;
		receiverOnWhenIdle = (mac & 0x08) != 0;
		securityCapable = (mac & 0x40) != 0;
		addressAllocate = (mac & 0x80) != 0;
		// Two-byte fields are little endian: manufacturer code at bytes 3-4, incoming transfer
		// size at 6-7, server mask at 8-9 and outgoing transfer size at 10-11. Bytes 0x34 0x12
		// give 0x1234.
		manufacturerCode = ByteUtils._16BitLittleEndianToInt(data, 3);
		maxBufferSize = data[5] & 0xFF;
		maxIncomingTransferSize = ByteUtils._16BitLittleEndianToInt(data, 6);
		serverMask = ByteUtils._16BitLittleEndianToInt(data, 8);
		maxOutgoingTransferSize = ByteUtils._16BitLittleEndianToInt(data, 10);
		// Only bits 0 and 1 of byte 12 are read; the other bits of the byte are ignored.
		extendedActiveEndpointListAvailable = (data[12] & 0x01) != 0;
		extendedSimpleDescriptorListAvailable = (data[12] & 0x02) != 0;
	}

	public int getLogicalType() {
		return logicalType;
	}

	public int getFrequencyBand() {
		return frequencyBand;
	}

	public int getManufacturerCode() {
		return manufacturerCode;
	}

	public int getServerMask() {
		return serverMask;
	}

	public int getMaxBufferSize() {
		return maxBufferSize;
	}

	public int getMaxIncomingTransferSize() {
		return maxIncomingTransferSize;
	}

	public int getMaxOutgoingTransferSize() {
		return maxOutgoingTransferSize;
	}

	public boolean isComplexDescriptorAvailable() {
		return complexDescriptorAvailable;
	}

	public boolean isUserDescriptorAvailable() {
		return userDescriptorAvailable;
	}

	public boolean isExtendedActiveEndpointListAvailable() {
		return extendedActiveEndpointListAvailable;
	}

	public boolean isExtendedSimpleDescriptorListAvailable() {
		return extendedSimpleDescriptorListAvailable;
	}

	public boolean isAddressAllocate() {
		return addressAllocate;
	}

	public boolean isAlternatePANCoordinator() {
		return alternatePANCoordinator;
	}

	public boolean isFullFunctionDevice() {
		return fullFunctionDevice;
	}

	public boolean isMainsPower() {
		return mainsPower;
	}

	public boolean isReceiverOnWhenIdle() {
		return receiverOnWhenIdle;
	}

	public boolean isSecurityCapable() {
		return securityCapable;
	}
}
