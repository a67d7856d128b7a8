/*
 * Gives the Binary Output cluster number and its attribute IDs: the Binary Input set plus
 * MINIMUM_OFF_TIME, MINIMUM_ON_TIME, PRIORITY_ARRAY and RELINQUISH_DEFAULT.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface BinaryOutput
{
	/**
	 * 0x0010 lies between Binary Input (0x000f) and Binary Value (0x0011); it also equals several
	 * attribute IDs in other clusters, so it must not be mixed up with them.
	 */
	public static final int	ID					= 0x0010;

	public static final int	ACTIVE_TEXT			= 0x0004;

	public static final int	DESCRIPTION			= 0x001c;

	public static final int	INACTIVE_TEXT		= 0x002e;

	public static final int	MINIMUM_OFF_TIME	= 0x0042;

	public static final int	MINIMUM_ON_TIME		= 0x0043;

	public static final int	OUT_OF_SERVICE		= 0x0051;

	public static final int	POLARITY			= 0x0054;

	public static final int	PRESENT_VALUE		= 0x0055;

	public static final int	PRIORITY_ARRAY		= 0x0057;

	public static final int	RELIABILITY			= 0x0067;

	public static final int	RELINQUISH_DEFAULT	= 0x0068;

	public static final int	STATUS_FLAGS		= 0x006f;

	public static final int	APPLICATION_TYPE	= 0x0100;
}
