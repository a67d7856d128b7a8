/*
 * Gives the Analog Output cluster number and its attribute IDs: the Analog Input set plus
 * PRIORITY_ARRAY (0x0057) and RELINQUISH_DEFAULT (0x0068).
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface AnalogOutput
{
	/**
	 * Other clusters in this package share these attribute values, so a lookup must be keyed on
	 * this number and the attribute value together, not on the attribute value alone.
	 */
	public static final int ID							= 0x000d;

	public static final int DESCRIPTION					= 0x001c;

	public static final int MAX_PRESENT_VALUE			= 0x0041;

	public static final int MIN_PRESENT_VALUE			= 0x0045;

	public static final int OUT_OF_SERVICE				= 0x0051;

	public static final int PRESENT_VALUE				= 0x0055;

	public static final int PRIORITY_ARRAY				= 0x0057;

	public static final int RELIABILITY					= 0x0067;

	public static final int RELINQUISH_DEFAULT			= 0x0068;

	public static final int RESOLUTION					= 0x006a;

	public static final int STATUS_FLAGS				= 0x006f;

	public static final int ENGINEERING_UNITS			= 0x0075;

	public static final int APPLICATION_TYPE			= 0x0100;
}
