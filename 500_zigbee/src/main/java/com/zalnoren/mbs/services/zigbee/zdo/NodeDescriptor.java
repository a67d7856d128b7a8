package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The ZDO node descriptor of a ZigBee device: its logical type, band, manufacturer, sizes, server mask
 * and the MAC capability and descriptor capability flags.
 */
public interface NodeDescriptor {

	/**
	 * 0 coordinator, 1 router, 2 end device.
	 */
	int getLogicalType();

	int getFrequencyBand();

	int getManufacturerCode();

	/**
	 * Each bit marks a server role the node takes on.
	 */
	int getServerMask();

	/**
	 * The largest network data unit the node can take, in bytes.
	 */
	int getMaxBufferSize();

	int getMaxIncomingTransferSize();

	int getMaxOutgoingTransferSize();

	boolean isComplexDescriptorAvailable();

	boolean isUserDescriptorAvailable();

	boolean isExtendedActiveEndpointListAvailable();

	boolean isExtendedSimpleDescriptorListAvailable();

	boolean isAddressAllocate();

	boolean isAlternatePANCoordinator();

	boolean isFullFunctionDevice();

	boolean isMainsPower();

	boolean isReceiverOnWhenIdle();

	boolean isSecurityCapable();
}
