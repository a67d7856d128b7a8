/*
 * Gives the Multistate Value cluster number and its attribute IDs; they match Multistate Output
 * one for one, RELINSQUISH_DEFAULT at 0x0068 included, so the two differ only in cluster number.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface MultistateValue
{
	public static final int	ID						= 0x0014;

	public static final int	STATE_TEXT				= 0x000e;

	public static final int	DESCRIPTION				= 0x001c;

	public static final int	NUMBER_OF_STATES		= 0x004a;

	public static final int	OUT_OF_SERVICE			= 0x0051;

	public static final int	PRESENT_VALUE			= 0x0055;

	public static final int	PRIORITY_ARRAY			= 0x0057;

	public static final int	RELIABILITY				= 0x0067;

	/**
	 * Attribute ID 0x0068.
	 */
	public static final int	RELINSQUISH_DEFAULT		= 0x0068;

	public static final int	STATUS_FLAGS			= 0x006f;

	public static final int	APPLICATION_TYPE		= 0x0100;
}
