/*
 * Integer constants that number the ZWaveProviderImpl name as 0. Its seven property, service and
 * tracker method names follow as 1 through 7, in alphabetical order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.provisioning.ZWaveProviderImpl;

public class L {

    public static final int ZWaveProviderImpl = 0;
    public static final int getPropertyAsBoolean = 1;
    public static final int getPropertyAsInt = 2;
    public static final int getPropertyAsString = 3;
    public static final int getService = 4;
    public static final int getServiceReference = 5;
    public static final int getServiceTracker = 6;
    public static final int registerService = 7;

}
