/*
 * Gives the Multistate Input cluster number and its attribute IDs; STATE_TEXT (0x000e) and
 * NUMBER_OF_STATES (0x004a) are its own, and the rest reuse the values of the analog and binary
 * inputs.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface MultistateInput
{
	public static final int	ID						= 0x0012;

	public static final int	STATE_TEXT				= 0x000e;

	public static final int	DESCRIPTION				= 0x001c;

	public static final int	NUMBER_OF_STATES		= 0x004a;

	public static final int	OUT_OF_SERVICE			= 0x0051;

	public static final int	PRESENT_VALUE			= 0x0055;

	public static final int	RELIABILITY				= 0x0067;

	public static final int	STATUS_FLAGS			= 0x006f;

	public static final int	APPLICATION_TYPE		= 0x0100;
}
