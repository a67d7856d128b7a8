/*
 * Numbers the twelve names below consecutively from 0, each constant being the previous one plus
 * one, so the values run 0 through 11 and are all distinct; as compile-time constants they are
 * copied into the classes that read them.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hdm.proxy.ZWaveDeviceClassSpiInvocationHandler;

public class L {
    public static final int ZWaveDeviceClassSpiInvocationHandler = 0;
    public static final int getAttributes = ZWaveDeviceClassSpiInvocationHandler + 1;
    public static final int getDefaultPollingInterval = getAttributes + 1;
    public static final int getDeviceClass = getDefaultPollingInterval + 1;
    public static final int getOperationMetaData = getDeviceClass + 1;
    public static final int getOperationNames = getOperationMetaData + 1;
    public static final int getPropertyMetaData = getOperationNames + 1;
    public static final int getPropertyNames = getPropertyMetaData + 1;
    public static final int getType = getPropertyNames + 1;
    public static final int getUID = getType + 1;
    public static final int invoke = getUID + 1;
    /**
     * Ends the sequence at 11; invoke, just above, is 10.
     */
    public static final int toString = invoke + 1;
}
