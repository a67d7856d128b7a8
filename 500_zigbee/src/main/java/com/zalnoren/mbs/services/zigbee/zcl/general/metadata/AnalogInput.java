/*
 * Lists the Analog Input cluster number and its attribute IDs as interface constants, which are
 * implicitly public, static and final and are inlined into callers at compile time.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface AnalogInput
{
	/**
	 * The same attribute values reappear in AnalogOutput and AnalogValue, so an attribute ID means
	 * something only together with this cluster number.
	 */
	public static final int ID								= 0x000c;

	public static final int DESCRIPTION						= 0x001c;

	public static final int MAX_PRESENT_VALUE				= 0x0041;

	public static final int MIN_PRESENT_VALUE				= 0x0045;

	public static final int OUT_OF_SERVICE					= 0x0051;

	public static final int PRESENT_VALUE					= 0x0055;

	public static final int RELIABILITY						= 0x0067;

	public static final int RESOLUTION						= 0x006a;

	public static final int STATUS_FLAGS					= 0x006f;

	public static final int ENGINEERING_UNITS				= 0x0075;

	public static final int APPLICATION_TYPE				= 0x0100;
}
