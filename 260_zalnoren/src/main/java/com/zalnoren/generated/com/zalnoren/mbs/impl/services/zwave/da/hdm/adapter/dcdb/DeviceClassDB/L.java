/*
 * Numbers eighteen names 0 to 17, with the class's own name first and the rest in character-code
 * order; a value only has meaning together with the class that declares it.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.DeviceClassDB;

public class L
{
    public final static int DeviceClassDB = 0;
    public final static int checkIfAllNeededCCAreAvailable = 1;
    public final static int createSpiInfos = 2;
    public final static int deviceContainsCommandClass = 3;
    public final static int doAddDCO = 4;
    public final static int getDCTypes = 5;
    public final static int getProviderUID = 6;
    public final static int getSupportedDeviceClasses = 7;
    public final static int getSystemDCSpis = 8;
    public final static int getZWaveDCSpis = 9;
    public final static int init = 10;
    public final static int isSingleInstance = 11;
    public final static int isSystemDCOSpi = 12;
    public final static int matchVersion = 13;
    public final static int sanityCheckDeviceInfo = 14;
    public final static int setSystemProviders = 15;
    public final static int zwaveDCProviderAvailable = 16;
    /**
     * These compile-time constants are copied into any code that reads them, so inserting a name
     * mid-list, which shifts every later number, requires that code to be rebuilt.
     */
    public final static int zwaveDCProviderRemoved = 17;
}
