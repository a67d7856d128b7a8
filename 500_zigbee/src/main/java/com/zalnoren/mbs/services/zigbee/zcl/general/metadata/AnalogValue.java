/*
 * Gives the Analog Value cluster number and its attribute IDs; it matches the Analog Output set
 * except that MAX_PRESENT_VALUE, MIN_PRESENT_VALUE and RESOLUTION are not defined here.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface AnalogValue
{
	public static final int	ID								= 0x000e;

	public static final int	DESCRIPTION						= 0x001c;

	public static final int	OUT_OF_SERVICE					= 0x0051;

	public static final int	PRESENT_VALUE					= 0x0055;

	public static final int	PRIORITY_ARRAY					= 0x0057;

	public static final int	RELIABILITY						= 0x0067;

	public static final int	RELINQUISH_DEFAULT				= 0x0068;

	public static final int	STATUS_FLAGS					= 0x006f;

	public static final int	ENGINEERING_UNITS				= 0x0075;

	public static final int	APPLICATION_TYPE				= 0x0100;
}
