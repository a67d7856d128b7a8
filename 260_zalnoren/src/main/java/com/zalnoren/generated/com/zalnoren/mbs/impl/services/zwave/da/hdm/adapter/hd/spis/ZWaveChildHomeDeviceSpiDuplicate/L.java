/*
 * Numbers eleven names 0 to 10, with the class's own name first and the rest in character-code
 * order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveChildHomeDeviceSpiDuplicate;

public class L
{
    public final static int ZWaveChildHomeDeviceSpiDuplicate = 0;
    public final static int doAddDCO = 1;
    public final static int getCommandClasses = 2;
    public final static int getDisableFullPoll = 3;
    public final static int getType = 4;
    public final static int getUID = 5;
    public final static int initializeDevicePropertiesChildInstance = 6;
    public final static int initializeDevicePropertiesPolling = 7;
    public final static int initializeDeviceSpi = 8;
    public final static int initializeInternallyProvidedDCSpis = 9;
    public final static int initializeSecureChildSpi = 10;
}
