/*
 * Numbers eleven names from 0 to 10, each constant one more than the line before it, so adapt is 1
 * and securityWrap is 8.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.Activator;

public class L {
    public static final int Activator = 0;
    public static final int adapt = Activator + 1;
    public static final int getPropertyAsBoolean = adapt + 1;
    public static final int getPropertyAsInt = getPropertyAsBoolean + 1;
    public static final int getPropertyAsString = getPropertyAsInt + 1;
    public static final int getZWaveSystemDeviceClassSpiProvider = getPropertyAsString + 1;
    public static final int initializeSystemProviders = getZWaveSystemDeviceClassSpiProvider + 1;
    public static final int initializeThreadsUtils = initializeSystemProviders + 1;
    public static final int securityWrap = initializeThreadsUtils + 1;
    public static final int start = securityWrap + 1;
    /**
     * Last value, 10, directly after start at 9; a name added later would take 11.
     */
    public static final int stop = start + 1;
}
