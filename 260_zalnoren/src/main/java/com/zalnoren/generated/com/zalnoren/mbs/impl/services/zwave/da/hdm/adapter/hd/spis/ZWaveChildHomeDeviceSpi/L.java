/*
 * Numbers thirteen names 0 to 12, with the class's own name first and the rest in character-code
 * order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveChildHomeDeviceSpi;

public class L
{
    public final static int ZWaveChildHomeDeviceSpi = 0;
    public final static int doAddDCO = 1;
    public final static int getCommandClasses = 2;
    public final static int getDisableFullPoll = 3;
    public final static int getType = 4;
    public final static int getUID = 5;
    public final static int handleWakeUp = 6;
    public final static int initializeDevicePropertiesChildInstance = 7;
    /**
     * Polling sorts before Spi at the first letter where they differ, so this name takes 8 and
     * initializeDeviceSpi takes 9.
     */
    public final static int initializeDevicePropertiesPolling = 8;
    public final static int initializeDeviceSpi = 9;
    public final static int initializeInternallyProvidedDCSpis = 10;
    public final static int initializeSecureChildSpi = 11;
    public final static int performFullPoll = 12;
}
