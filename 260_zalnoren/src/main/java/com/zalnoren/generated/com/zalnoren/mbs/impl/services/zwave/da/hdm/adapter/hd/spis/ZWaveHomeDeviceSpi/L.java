/*
 * Numbers nine names 0 to 8, with the class's own name first and the rest in character-code order,
 * so registerDeviceInHDM ends the list at 8.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveHomeDeviceSpi;

public class L
{
    public final static int ZWaveHomeDeviceSpi = 0;
    public final static int calculateStatus = 1;
    public final static int handleWakeUp = 2;
    public final static int initialReadDone = 3;
    public final static int initializeDevicePropertiesConfigured = 4;
    public final static int initializeDeviceSpi = 5;
    public final static int minimalPoll = 6;
    public final static int poll = 7;
    public final static int registerDeviceInHDM = 8;
}
