/*
 * Fixed int identifiers 0 to 4 for the name ZWaveWakeUpV2Impl and four method names, listed in
 * ASCII order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveWakeUpV2Impl;

public class MethodIds {
	public static final int ZWaveWakeUpV2Impl = 0;
	public static final int getDeviceClassInterface = 1;
	public static final int getIntervalCapabilities = 2;
	public static final int init = 3;
	public static final int initializeWakeUpCapabilities = 4;
}
