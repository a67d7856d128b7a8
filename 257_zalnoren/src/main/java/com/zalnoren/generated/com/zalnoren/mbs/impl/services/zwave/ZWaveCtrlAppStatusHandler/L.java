/*
 * Two constants take indices 0 and 1, with handleResponse at 1.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlAppStatusHandler;

public class L {
	public static final int ZWaveCtrlAppStatusHandler = 0;
	public static final int handleResponse = ZWaveCtrlAppStatusHandler + 1;
}
