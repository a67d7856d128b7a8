/*
 * Numbers eight names from 0 to 7, each constant one more than the one before, so
 * removeSecureClasses is 6 and toString is 7.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlAppNIF;

public class L {
	public static final int ZWaveCtrlAppNIF = 0;
	public static final int addClasses = ZWaveCtrlAppNIF + 1;
	public static final int addSecureClasses = addClasses + 1;
	public static final int removeAllClasses = addSecureClasses + 1;
	public static final int removeAllSecureClasses = removeAllClasses + 1;
	public static final int removeClasses = removeAllSecureClasses + 1;
	public static final int removeSecureClasses = removeClasses + 1;
	public static final int toString = removeSecureClasses + 1;
}
