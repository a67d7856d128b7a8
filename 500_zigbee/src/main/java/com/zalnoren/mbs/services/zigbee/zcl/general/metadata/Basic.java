/*
 * Collects the Basic cluster number, its attribute IDs, its one command and the values the power
 * source attribute may hold. Four constants share 0x0000 (ID, ZCL_VERSION,
 * RESET_TO_FACTORY_DEFAULTS, POWER_SOURCE_UNKNOWN), and the power-source codes overlap the
 * attribute IDs. A number is therefore meaningful only together with the kind of field it was read
 * from.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface Basic
{
	public static final int	ID					= 0x0000;

	// Attributes info
	public static final int	ZCL_VERSION					= 0x0000;
	public static final int	APPLICATION_VERSION			= 0x0001;
	public static final int	STACK_VERSION				= 0x0002;
	public static final int	HW_VERSION					= 0x0003;
	public static final int	MANUFACTURER_NAME			= 0x0004;
	public static final int	MODEL_IDENTIFIER			= 0x0005;
	public static final int	DATE_CODE					= 0x0006;
	public static final int	POWER_SOURCE				= 0x0007;
	public static final int	GENERIC_DEVICE_CLASS		= 0x0008;
	public static final int	GENERIC_DEVICE_TYPE			= 0x0009;
	public static final int	PRODUCT_CODE				= 0x000a;
	public static final int	PRODUCT_URL					= 0x000b;
	public static final int	MANUFACTUER_VERSION_DETAILS	= 0x000c;
	public static final int	SERIAL_NUMBER				= 0x000d;
	public static final int	PRODUCT_LABEL				= 0x000e;
	/**
	 * 0x000f is skipped: the IDs jump from PRODUCT_LABEL at 0x000e to 0x0010, so a value of 0x000f
	 * matches no constant here.
	 */
	public static final int	LOCATION_DESCRIPTION		= 0x0010;
	public static final int	PHYSICAL_ENVIRONMENT		= 0x0011;
	public static final int	DEVICE_ENABLED				= 0x0012;
	public static final int	ALARM_MASK					= 0x0013;
	public static final int	DISABLE_LOCAL_CONFIG		= 0x0014;
	/**
	 * SW_BUILD_ID sits at 0x4000, far from the 0x0000 to 0x0014 run, so a range check over these
	 * attributes cannot assume one contiguous block.
	 */
	public static final int	SW_BUILD_ID					= 0x4000;

	// Commands info
	public static final int	RESET_TO_FACTORY_DEFAULTS	= 0x0000;

	// Power source
	public final static int	POWER_SOURCE_UNKNOWN				= 0x00;
	/**
	 * These are values of the POWER_SOURCE attribute (0x0007), not attribute IDs; they run from
	 * 0x00 to 0x06 with no gaps, so a received value can be bounds-checked against that range.
	 */
	public final static int	POWER_SOURCE_MAINS_SINGLE_PHASE		= 0x01;
	public final static int	POWER_SOURCE_MAINS_3_PHASE			= 0x02;
	public final static int	POWER_SOURCE_BATTERY				= 0x03;
	public final static int	POWER_SOURCE_DC_SOURCE				= 0x04;
	public final static int	POWER_SOURCE_EMERGENCY_MAINS_CONSTANT		= 0x05;
	public final static int	POWER_SOURCE_EMERGENCY_MAINS_TRANSFER_SWITCH		= 0x06;
}
