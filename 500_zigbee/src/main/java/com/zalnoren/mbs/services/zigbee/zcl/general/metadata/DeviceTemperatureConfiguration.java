/*
 * Gives the device temperature cluster number and its attribute IDs: readings at 0x0000 to 0x0003
 * and alarm settings at 0x0010 to 0x0014, with nothing defined from 0x0004 to 0x000f.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface DeviceTemperatureConfiguration
{
	/**
	 * 0x0002 also equals MAX_TEMP_EXPERIENCED, so the cluster number must not be confused with an
	 * attribute ID.
	 */
	public static final int	ID						= 0x0002;

	// Attributes sets
	public static final int	CURRENT_TEMPERATURE		= 0x0000;
	public static final int	MIN_TEMP_EXPERIENCED	= 0x0001;
	public static final int	MAX_TEMP_EXPERIENCED	= 0x0002;
	public static final int	OVER_TEMP_TOTAL_DWELL	= 0x0003;

	public static final int	DEVICE_TEMP_ALARM_MASK	= 0x0010;
	public static final int	LOW_TEMP_THRESHOLD		= 0x0011;
	public static final int	HIGH_TEMP_THRESHOLD		= 0x0012;
	public static final int	LOW_TEMP_DWELL_TRIP_POINT	= 0x0013;
	public static final int	HIGH_TEMP_DWELL_TRIP_POINT	= 0x0014;
}
