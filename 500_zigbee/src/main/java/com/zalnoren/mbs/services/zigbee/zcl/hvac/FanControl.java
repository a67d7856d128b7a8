package com.zalnoren.mbs.services.zigbee.zcl.hvac;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Fan Control cluster.
 * 
 */
@ProviderType
public interface FanControl {
	/**
	 * Fan Control cluster id.
	 */
	int ID = 0x0202;
	
	/*
	 * Attribute IDs
	 */
	
	/**
	 * Fan mode.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int FAN_MODE = 0x0000;

	/**
	 * Fan mode sequence.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int FAN_MODE_SEQUENCE = 0x0001;
}
