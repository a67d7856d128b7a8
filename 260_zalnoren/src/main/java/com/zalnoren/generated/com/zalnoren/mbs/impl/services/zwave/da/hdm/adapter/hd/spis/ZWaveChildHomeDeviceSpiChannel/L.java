/*
 * Numbers eight names 0 to 7, with the class's own name first and the rest in character-code
 * order, which gives doAddDCO 1 and initializeSecureChildSpi the last value.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveChildHomeDeviceSpiChannel;

public class L
{
    public final static int ZWaveChildHomeDeviceSpiChannel = 0;
    public final static int doAddDCO = 1;
    public final static int getCommandClasses = 2;
    public final static int getDisableFullPoll = 3;
    public final static int getType = 4;
    public final static int getUID = 5;
    public final static int initializeDevicePropertiesPolling = 6;
    public final static int initializeSecureChildSpi = 7;
}
