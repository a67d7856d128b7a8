/*
 * Holds int indices for the ZWaveHDMAdapterUtils name (0) and its two listed method names (1 and
 * 2), in alphabetical order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.utils.ZWaveHDMAdapterUtils;

public class L {

	public static final int ZWaveHDMAdapterUtils                                        =  0;
	public static final int getCommandClassDeepSearch                                   =  1;
	public static final int getCommandClassSecurityPrioritySearch                        =  2;

}
