/*
 * Gives the meter identification cluster number and its attribute IDs; the IDs skip 0x0002, 0x0003
 * and 0x0009, so values there match no constant.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface MeterIdentify
{
	/**
	 * 0x0b01 is the highest cluster number in this package.
	 */
	public static final int	ID					= 0x0b01;

	// attributes
	public static final int COMPANY_NAME		= 0x0000;
	public static final int METER_TYPE_ID		= 0x0001;
	public static final int DATA_QUALITY_ID		= 0x0004;
	public static final int CUSTOMER_NAME		= 0x0005;
	public static final int MODEL				= 0x0006;
	public static final int PART_NUMBER			= 0x0007;
	public static final int PRODUCT_REVISION	= 0x0008;
	public static final int SW_REVISION			= 0x000a;
	public static final int UTILITY_NAME		= 0x000b;
	public static final int POD					= 0x000c;
	public static final int AVAILABLE_POWER		= 0x000d;
	public static final int POWER_THRESHOLD		= 0x000e;
}
