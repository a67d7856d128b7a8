/*
 * Numbers nine names 0 to 8, with the class's own name first and the rest in character-code order,
 * which puts getDeviceClassTypes (1) before getDeviceClasses (2) because a capital T sorts before
 * e.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapterInfo;

public class L
{
    public final static int ZWaveProtocolAdapterInfo = 0;
    public final static int getDeviceClassTypes = 1;
    public final static int getDeviceClasses = 2;
    public final static int getMinimalPollingInterval = 3;
    public final static int getName = 4;
    public final static int getOperations = 5;
    public final static int getProperties = 6;
    public final static int getPropertyMetaData = 7;
    public final static int getVersion = 8;
}
