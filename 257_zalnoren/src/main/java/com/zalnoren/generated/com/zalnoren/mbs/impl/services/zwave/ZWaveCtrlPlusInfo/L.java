/*
 * Two constants, 0 and 1, with toString at 1.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlPlusInfo;

public class L {
	public static final int ZWaveCtrlPlusInfo = 0;
	public static final int toString = ZWaveCtrlPlusInfo + 1;
}
