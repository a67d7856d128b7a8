/*
 * Gives the Binary Input cluster number and its attribute IDs; ACTIVE_TEXT, INACTIVE_TEXT and
 * POLARITY are its own, and the other values match those of the analog clusters.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface BinaryInput
{
	public static final int	ID					= 0x000f;

	public static final int	ACTIVE_TEXT			= 0x0004;

	public static final int	DESCRIPTION			= 0x001c;

	public static final int	INACTIVE_TEXT		= 0x002e;

	public static final int	OUT_OF_SERVICE		= 0x0051;

	public static final int	POLARITY			= 0x0054;

	public static final int	PRESENT_VALUE		= 0x0055;

	public static final int	RELIABILITY			= 0x0067;

	public static final int	STATUS_FLAGS		= 0x006f;

	public static final int	APPLICATION_TYPE	= 0x0100;
}
