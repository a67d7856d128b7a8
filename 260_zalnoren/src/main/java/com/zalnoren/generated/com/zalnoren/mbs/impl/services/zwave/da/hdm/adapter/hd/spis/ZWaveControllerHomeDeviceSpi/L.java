/*
 * Numbers twenty-five names 0 to 24, with the class's own name first and the rest in
 * character-code order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveControllerHomeDeviceSpi;

public class L
{
    public final static int ZWaveControllerHomeDeviceSpi = 0;
    public final static int calculateStatus = 1;
    public final static int clearDCOs = 2;
    /**
     * clearDCOs takes 2 and this name takes 3, because after clearD a capital C sorts before a
     * lower-case e.
     */
    public final static int clearDeviceDataNotifyHDA = 3;
    public final static int doInitialRead = 4;
    public final static int getChildUIDs = 5;
    public final static int getError = 6;
    public final static int getName = 7;
    public final static int getParentUID = 8;
    public final static int getProductType = 9;
    public final static int getStatus = 10;
    public final static int getTimestampLastAccessed = 11;
    public final static int getType = 12;
    public final static int getUID = 13;
    public final static int getVendor = 14;
    public final static int getVersion = 15;
    public final static int handleWakeUp = 16;
    /**
     * After initial, a capital R sorts before a lower-case i, so initialReadDone (17) precedes
     * initializeDCSpis (18).
     */
    public final static int initialReadDone = 17;
    public final static int initializeDCSpis = 18;
    public final static int initializeDevicePropertiesSecurity = 19;
    public final static int performFullPoll = 20;
    public final static int poll = 21;
    public final static int setControlEventInProgress = 22;
    public final static int setupHomeDevice = 23;
    /**
     * The highest value, 24, is one less than the number of names, since numbering starts at 0 and
     * has no gaps.
     */
    public final static int updateProperties = 24;
}
