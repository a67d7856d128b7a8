/*
 * Holds the integer codes of the Alarms cluster: its cluster number, its one attribute, the
 * commands it receives and the commands it generates, all as constants with no behaviour.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface Alarms
{
	public static final int	ID						= 0x0009;

	// Attribute IDs for the Alarms Cluster
	public static final int	ALARM_COUNT	= 0x0000;

	// Commands received
	public static final int	RESET_ALARM						= 0x0000;
	public static final int	RESET_ALL_ALARMS				= 0x0001;
	public static final int	GET_ALARM						= 0x0002;
	public static final int	RESET_ALARM_LOG					= 0x0003;

	// Commands generated
	public static final int ALARM = 0x0000;
	/**
	 * The generated codes start again at 0x0000, so GET_ALARM_RSP equals RESET_ALL_ALARMS and
	 * ALARM equals RESET_ALARM; only the direction of the frame tells them apart.
	 */
	public static final int GET_ALARM_RSP = 0x0001;
}
