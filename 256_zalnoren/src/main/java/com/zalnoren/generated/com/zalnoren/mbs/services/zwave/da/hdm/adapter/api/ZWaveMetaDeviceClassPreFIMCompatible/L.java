/*
 * Maps the class name and the member names of ZWaveMetaDeviceClassPreFIMCompatible to indices 0
 * through 6, in alphabetical order after the class name.
 */
package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClassPreFIMCompatible;

public class L {

	public static final int ZWaveMetaDeviceClassPreFIMCompatible                        =  0;
	public static final int getOperationMetaData                                        =  1;
	public static final int getOperationNames                                           =  2;
	public static final int getPropertyMetaData                                         =  3;
	public static final int getPropertyNames                                            =  4;
	public static final int getType                                                     =  5;
	/**
	 * Indices are counted per class: getUIDPostfix is 6 here but 17 in the ZWaveMetaDeviceClass
	 * table, so values from the two tables cannot be swapped.
	 */
	public static final int getUIDPostfix                                               =  6;

}
