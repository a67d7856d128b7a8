/*
 * Ids 0 to 7 for ZWCfgProvider and its members, in alphabetical order. They are the same kind of
 * method id that Activator and ZWCfgProperties pass to logger.trace_debug_new.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.config.provider.ZWCfgProvider;

public class L {
	public static final int ZWCfgProvider = 0;
	public static final int findConfigPropertiesURL = 1;
	public static final int getConfigForDevice = 2;
	public static final int getManufacturerSpecificInfo = 3;
	public static final int getZWAutoconfigMfHeader = 4;
	public static final int loadCustomConfigClass = 5;
	public static final int toFixedLenHEXString = 6;
	public static final int wrappedGetConfigForDevice = 7;

}
